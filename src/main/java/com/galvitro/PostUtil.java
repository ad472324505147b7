/*
 * Runs the share flow for a sphere image and builds tweet text and analytics labels for posting.
 * ShareSettingDialog offers three choices and records the pick in this object's
 * isDesignatedComposition and isShareFacebook fields. After a network switch succeeds, it calls
 * startPostActivity. That method either shows a Facebook app chooser and sends the image with an
 * ACTION_SEND intent, or prepares the file and hands it to StartPostActivityTask when logged in,
 * or to the login screen otherwise. The task starts PostActivity with the file path, plus a
 * temporary JPEG thumbnail when a composition is applied. The static helpers at the end format
 * tweet text within the character limit and join SNS flags into tracking labels.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.galvitro.eventlistener.OnCreateThumbBitmapListener;
import com.galvitro.sns.ExternalShare;
import com.galvitro.sns.Item;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.view.IconListAdapter;
import com.galvitro.view.ThetaDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class PostUtil {

    /**
     * Used twice: as a key in the login params map and as the query parameter name in the redirect
     * URI built by startLoginActivity.
     */
    public static final String SPHERE_IMAGE_FILENAME = "SPHERE_IMAGE_FILENAME";

    /**
     * Together with REDIRECT_TO_POST, put into the login params so the login screen receives
     * "redirectTo" = "post".
     */
    public static final String EXTRA_NAME_REDIRECT_TO = "redirectTo";
    protected static final String REDIRECT_TO_POST = "post";

    public static final String ACTIVITY_HOST = "sphere";

    public static final String ERROR_NO_AUTHENTICATION = "b2b52c28-1206f231 4ef6906d-2ed74fb5";
    /**
     * Starting budget for makeTweetNote; the URL, the enabled hashtags and one separating space
     * for each are subtracted from it.
     */
    private static final int TWITTER_CHARACTER_LIMIT = 140;

    private static final String TAG = PostUtil.class.getSimpleName();

    /**
     * Chunk size in bytes (3072) for copying a sample image to external storage before sharing it.
     */
    final int BUFFER_SIZE = 3 * 1024;

    /**
     * Used for starting activities, private file I/O, string resources and the login check. The
     * dialog's own host activity is used only for the network switch.
     */
    private ThetaBaseActivity thetaBaseActivity;

    /**
     * Inserted between "://" and "?" in the redirect URI that startLoginActivity passes to the
     * login screen.
     */
    private final String redirectDestinationAfterLogin;
    /**
     * Passed unchanged to every PostActivity.startView call in StartPostActivityTask.
     */
    private final boolean postInPostScreen;

    /**
     * Set by dialog choices 0 (true) and 1 (false); choice 2 leaves the previous value. Read both
     * by startPostActivity, through its parameter, and by StartPostActivityTask.
     */
    private boolean isDesignatedComposition;
    /**
     * Set only by dialog choice 2. startPostActivity clears it as soon as it reads it, so the
     * Facebook branch applies to a single share.
     */
    private boolean isShareFacebook = false;

    /**
     * Receives its message resource id through a constructor instead of an arguments bundle; the
     * lint suppression allows that constructor.
     */
    @SuppressLint("ValidFragment")
    public static class SNSPostFailureDialog extends ThetaDialogFragment {

        private int messageLabelId;

        SNSPostFailureDialog(int messageLabelId) {
            this.messageLabelId = messageLabelId;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.ThetaDialog)
            );
            builder.setTitle(R.string.error);
            builder.setMessage(messageLabelId);

            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // There is nothing to do with the core process when the button is tapped
                }
            });
            AlertDialog dialog = builder.create();
            // Outside touches and the back key are both disabled, so the Close button is the only
            // way to dismiss the dialog.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }
    }

    public PostUtil(ThetaBaseActivity thetaBaseActivity, String redirectDestinationAfterLogin, boolean postInPostScreen) {
        this.thetaBaseActivity = thetaBaseActivity;
        this.redirectDestinationAfterLogin = redirectDestinationAfterLogin;
        this.postInPostScreen = postInPostScreen;
    }

    public static interface OnChooseListener {
        void onChoose(@Nullable ComponentName component);
    }

    private static final String COM_FACEBOOK_KATANA = "com.facebook.katana";

    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String METADATA_FILENAME = "metadata.txt";

    /**
     * Creates a facebook dialog fragment.
     */
    public static DialogFragment createFacebookDialogFragment(final OnChooseListener listener) {
        FacebookDialogFragment fragment = new FacebookDialogFragment();
        // The listener is assigned directly to the fragment's field, not stored in its arguments.
        fragment.listener = listener;
        return fragment;
    }

    public static class FacebookDialogFragment extends ExternalShare.ListenerDialogFragment {
        private OnChooseListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createFacebookDialog(getActivity(), listener);
        }
    }

    /**
     * Creates a facebook dialog.
     */
    public static Dialog createFacebookDialog(
        final Activity activity, final OnChooseListener listener
    ) {
        ComponentName shareActivity = new ComponentName(activity.getPackageName(), ShareActivity.class.getName());
        // The adapter and the click handler share this list, so a clicked position maps directly
        // to the matching item's component.
        final List<Item> items = createFacebookItems(activity);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("静止画の共有");
        dialog.setAdapter(new IconListAdapter(activity, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The dialog is dismissed before the listener is notified, so the listener can
                // open another screen without this dialog on top.
                dialog.dismiss();
                ComponentName component = items.get(item).getComponent();
                if (listener != null) {
                    listener.onChoose(component);
                }
            }
        });
        return dialog.create();
    }

    /*
     * 適切なアプリがあるかをチェック
     *
     * @return 共有機能に対応したアプリケーションのリスト
     */
    private static List<Item> createFacebookItems(Context context) {
        final PackageManager pm = context.getPackageManager();
        // The TreeSet orders the items by Item's own comparison and drops entries that compare as
        // equal, so the list has a stable order.
        SortedSet<Item> set = new TreeSet<>();

        List<String> recommend = new ArrayList<>();
        recommend.add(COM_FACEBOOK_KATANA);

        // Every activity that can receive an image through ACTION_SEND is checked. Each one that
        // belongs to the Facebook package becomes an item, so that package can contribute more
        // than one entry.
        for (ResolveInfo info : getIntentActivities(pm)) {
            if (recommend.contains(info.activityInfo.packageName)) {
                set.add(new Item(info.loadIcon(pm), // アイコンの取得
                    info.loadLabel(pm).toString(), // ラベルの取得
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
            }
        }

        final List<Item> items = new ArrayList<>(set);
        return items;
    }

    private static List<ResolveInfo> getIntentActivities(PackageManager pm) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The flags argument is 0, so the platform's default matching rules decide which
        // activities are returned.
        return pm.queryIntentActivities(intent, 0);
    }

    /**
     * Uses the same query and package filter as createFacebookItems, so a true result means the
     * chooser list will contain at least one entry.
     */
    public static boolean isFacebookEnabled(Context context) {
        boolean isEnable = false;
        final PackageManager pm = context.getPackageManager();

        List<String> recommend = new ArrayList<>();
        recommend.add(COM_FACEBOOK_KATANA);

        for (ResolveInfo info : getIntentActivities(pm)) {
            if (recommend.contains(info.activityInfo.packageName)) {
                isEnable = true;
            }
        }
        return isEnable;
    }


    private void startPostActivity(boolean isDesignatedComposition, final ThetaBaseActivity thetaBaseActivity, ThumbnailMakerInterface renderer, final File file) throws IOException {
        try {

            if(isShareFacebook) {
                // Cleared before branching, so the next share with choice 0 or 1 takes the posting
                // path even if this one used Facebook.
                isShareFacebook = false;
                if(isFacebookEnabled(thetaBaseActivity.getApplicationContext())) {
                    createFacebookDialogFragment(new OnChooseListener() {
                        @Override
                        public void onChoose(@Nullable ComponentName component) {
                            //サンプル画像は外部ストレージにコピーしてから共有する
                            if(file.getPath().contains("SAMPLE")) {
                                FileInputStream fileIn = null;
                                FileOutputStream fileOut = null;
                                try {
                                    fileIn = new FileInputStream(file.getPath());

                                    // Named after the source file and placed at the root of
                                    // external storage. Opening a FileOutputStream truncates any
                                    // existing file with that name.
                                    File sharedFile = new File(Environment.getExternalStorageDirectory() + "/" + file.getName());

                                    fileOut = new FileOutputStream(sharedFile);

                                    byte[] buf = new byte[BUFFER_SIZE];
                                    int len;
                                    // read returns -1 at end of stream, and only the len bytes
                                    // actually read are written each time.
                                    while ((len = fileIn.read(buf, 0, BUFFER_SIZE)) != -1) {
                                        fileOut.write(buf, 0, len);
                                    }
                                    fileOut.flush();

                                    // This intent is reached only when the copy finished without
                                    // an exception; otherwise the error is logged and nothing is
                                    // shared.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("image/*");
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile));
                                    intent.setComponent(component);
                                    thetaBaseActivity.startActivity(intent);
                                } catch (FileNotFoundException e) {
                                    Log.d(TAG, "FileNotFoundException:startPostActivity", e);
                                } catch (IOException e) {
                                    Log.d(TAG, "IOException:startPostActivity", e);
                                } finally {
                                    try {
                                        if (fileIn != null) {
                                            fileIn.close();
                                        }
                                        if (fileOut != null) {
                                            fileOut.close();
                                        }
                                    } catch (IOException e) {
                                        Log.d(TAG, "IOException: closeStream", e);
                                    }
                                }
                            }else {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                intent.setComponent(component);
                                thetaBaseActivity.startActivity(intent);
                            }
                        }

                    }).show(thetaBaseActivity.getFragmentManager(), "choose_dialog");
                }else{
                    // Shown when no activity from the Facebook package can receive images.
                    ThetaBaseActivity.facebookAppIsInvalid.show();
                }
            }else {

                File willPostFile;

                //イメコンを適用したファイルを取得
                if (isDesignatedComposition) {
                    // Returns a new file with the current view composition applied. An IOException
                    // here ends the method with the general error toast.
                    willPostFile = renderer.designateComposition(thetaBaseActivity, renderer.getSight(), file);
                }else{
                    willPostFile = file;
                }

                // A logged-in user goes straight to posting through the background task. Otherwise
                // the login screen is opened with a redirect that carries the prepared file path.
                if (thetaBaseActivity.isLoggedIn()) {
                    new StartPostActivityTask(willPostFile, renderer).execute();
                } else {
                    startLoginActivity(willPostFile);
                }
            }
        } catch (IOException e) {
            // Every IOException raised in the try block ends up here, including those from
            // designateComposition.
            Toast.makeText(thetaBaseActivity.getApplicationContext(), R.string.general_error_occurred, Toast.LENGTH_LONG).show();
        }
    }

    protected void startLoginActivity(File willPostFile) {
        // ログインする場合

        HashMap<String, String> params = new HashMap<>();
        params.put(EXTRA_NAME_REDIRECT_TO, REDIRECT_TO_POST);
        params.put(SPHERE_IMAGE_FILENAME, willPostFile.getAbsolutePath());

        String redirectPath = thetaBaseActivity.getScheme()
                              + "://"
                              + redirectDestinationAfterLogin
                              + "?" + SPHERE_IMAGE_FILENAME + "=" + willPostFile.getAbsolutePath();

        LoginStartActivity.startView(thetaBaseActivity, redirectPath, params);
    }

    /**
     * A non-static inner class, so the click handler can write the outer isDesignatedComposition
     * and isShareFacebook fields and call startPostActivity.
     */
    public class ShareSettingDialog extends ThetaDialogFragment {

        private ThumbnailMakerInterface renderer;
        private File file;

        public ShareSettingDialog(ThumbnailMakerInterface renderer, File file) {
            this.renderer = renderer;
            this.file = file;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.ThetaDialog)
            );

            // The array order must match the switch cases below: 0 applies the composition, 1
            // shares without it, and 2 shares to Facebook.
            String[] selectArray = {
                getString(R.string.text_share_current_composition),
                getString(R.string.text_share_no_setting_composition),
                getString(R.string.text_post_to_facebook)
            };

            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.text_share_composition_setting);

            builder.setItems(selectArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cast requires the host activity to be a ThetaBaseActivity.
                    ThetaBaseActivity sphereViewActivity = (ThetaBaseActivity) getActivity();

                    //ダイアログを閉じる
                    ShareSettingDialog.this.dismissAllowingStateLoss();

                    switch (which) {
                        case 0:
                            //イメージコンポジション
                            isDesignatedComposition = true;
                            break;
                        case 1:
                            //ノーイメージコンポジション
                            isDesignatedComposition = false;
                            break;
                        case 2:
                            isShareFacebook = true;
                            break;
                    }

                    // startPostActivity runs only after the network switch succeeds. Only
                    // onSuccess is overridden here, so any other outcome uses SimpleListener's own
                    // behaviour.
                    sphereViewActivity.switchNetworkToGeneralNetworkIfConnectedOsc(
                        new NetworkSwitcher.SimpleListener() {
                            @Override
                            public void onSuccess() {
                                try {
                                    // Passes the outer thetaBaseActivity captured in the
                                    // constructor, not the dialog's host activity obtained above.
                                    startPostActivity(
                                        isDesignatedComposition,
                                        thetaBaseActivity, renderer, file
                                    );
                                } catch (IOException e) {
                                    Log.d(TAG, "failed:startPostActivity", e);
                                }
                            }
                        });
                }
            });
            return builder.create();
        }
    }

    /**
     * Convenience overload that uses the activity held by this instance for string resources.
     */
    public String makeTweetNote(String note, boolean hashTagOn, boolean localHashTagOn, String sphereUri) {
        return makeTweetNote(thetaBaseActivity, note, hashTagOn, localHashTagOn, sphereUri);
    }

    /**
     * Expects each enabled tag to appear in note with at least one character before it, for
     * example "hello #a #b". Everything from the character before the last occurrence of a tag
     * onward is cut: first the local tag, then the general tag. For a 23-character URL and tags
     * "#a" and "#b", the budget becomes 140-24-3-3=110, note becomes "hello", and the result is
     * "hello #a #b " followed by the URL. Only the note body is truncated, and only when it is
     * longer than the remaining budget.
     */
    public static String makeTweetNote(ThetaBaseActivity thetaBaseActivity, String note, boolean hashTagOn, boolean localHashTagOn, String sphereUri) {
        String hashTag = thetaBaseActivity.getString(R.string.text_hash_tag);
        String localHashTag = thetaBaseActivity.getString(R.string.text_local_hash_tag);

        // URL文字列長+" "
        int inputableLength = TWITTER_CHARACTER_LIMIT - (" ".length() + sphereUri.length());

        int hashStartIndex;
        if (localHashTagOn) {
            // HashTagが後にあるため、余計なNoteを削除
            hashStartIndex = note.lastIndexOf(localHashTag);
            note = note.substring(0, hashStartIndex - 1);
            // HashTag文字列長+" "を引く
            inputableLength -= (" ".length() + localHashTag.length());
        }

        if (hashTagOn) {
            // HashTagが後にあるため、余計なNoteを削除
            hashStartIndex = note.lastIndexOf(hashTag);
            note = note.substring(0, hashStartIndex - 1);
            // HashTag文字列長+" "を引く
            inputableLength -= (" ".length() + hashTag.length());
        }

        // Note挿入
        if (note.length() > inputableLength) {
            // Truncation keeps the first inputableLength characters of the note body, so the tags
            // and the URL always survive in full.
            note = note.substring(0, inputableLength);
        }

        StringBuilder tweetNote = new StringBuilder(note);

        // HashTag挿入
        if (hashTagOn) {
            // Tags are appended in a fixed order, general before local, with one space before
            // each. This matches the space counted for each tag in the budget.
            tweetNote.append(" ").append(hashTag);
        }

        // localHashTag挿入
        if (localHashTagOn) {
            tweetNote.append(" ").append(localHashTag);
        }

        // URL挿入
        tweetNote.append(" ").append(sphereUri);

        return tweetNote.toString();
    }

    /**
     * For example, hashTagOn and willPostTwitter with a failed tweet give the list ["success",
     * "hashTag", "twitter", "failTwitter"]. The list is then joined by
     * GoogleAnalyticsTracking.makeTrackLabel.
     */
    public static String makeSuccessLabel(boolean hashTagOn, boolean localHashTagOn, boolean willPostFacebook, boolean willPostTwitter, boolean isTwitterPostFailed) {
        List<String> labelList = new ArrayList<>();
        labelList.add("success");
        labelList.addAll(makeSnsLabelList(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
        if (isTwitterPostFailed) {
            labelList.add("failTwitter");
        }
        return GoogleAnalyticsTracking.makeTrackLabel(labelList);
    }

    /**
     * The label records only whether the post used the designated composition ("1stView on" or
     * "1stView off").
     */
    public static String makeSuccessLabel1stView(boolean isDesignatedComposition) {
        List<String> labelList = new ArrayList<>();
        labelList.add("success");
        if (isDesignatedComposition) {
            labelList.add("1stView on");
        } else {
            labelList.add("1stView off");
        }
        return GoogleAnalyticsTracking.makeTrackLabel(labelList);
    }

    /**
     * Same as the success label but starts with "cancel" and has no failure marker.
     */
    public static String makeCancelLabel(boolean hashTagOn, boolean localHashTagOn, boolean willPostFacebook, boolean willPostTwitter) {
        List<String> labelList = new ArrayList<>();
        labelList.add("cancel");
        labelList.addAll(makeSnsLabelList(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
        return GoogleAnalyticsTracking.makeTrackLabel(labelList);
    }

    /**
     * The order is "fail", the exception's simple class name, the summary, then the SNS flags.
     */
    public static String makeErrorLabel(Exception e, String summary, boolean hashTagOn, boolean localHashTagOn, boolean willPostFacebook, boolean willPostTwitter) {
        List<String> labelList = new ArrayList<>();
        labelList.add("fail");
        labelList.add(e.getClass().getSimpleName());
        labelList.add(summary);
        labelList.addAll(makeSnsLabelList(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
        return GoogleAnalyticsTracking.makeTrackLabel(labelList);
    }

    /**
     * Adds the HTTP-style status code, as text, and the error code between the exception name and
     * the summary.
     */
    public static String makeErrorLabel(Exception e, int statusCode, String errorCode, String summary, boolean hashTagOn, boolean localHashTagOn, boolean willPostFacebook, boolean willPostTwitter) {
        List<String> labelList = new ArrayList<>();
        labelList.add("fail");
        labelList.add(e.getClass().getSimpleName());
        labelList.add(String.valueOf(statusCode));
        labelList.add(errorCode);
        labelList.add(summary);
        labelList.addAll(makeSnsLabelList(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
        return GoogleAnalyticsTracking.makeTrackLabel(labelList);
    }

    /**
     * Flags are added in a fixed order (hashTag, localHashTag, facebook, twitter); when all are
     * false the list is empty.
     */
    public static List<String> makeSnsLabelList(boolean hashTagOn, boolean localHashTagOn, boolean willPostFacebook, boolean willPostTwitter) {
        List<String> labelList = new ArrayList<>();
        if (hashTagOn) {
            labelList.add("hashTag");
        }
        if (localHashTagOn) {
            labelList.add("localHashTag");
        }
        if (willPostFacebook) {
            labelList.add("facebook");
        }
        if (willPostTwitter) {
            labelList.add("twitter");
        }
        return labelList;
    }

    public static String generateMetadata() {
        // Always the empty JSON object.
        return "{}";
    }

    /**
     * Writes the text as UTF-8 to the app-private metadata.txt, replacing any earlier content, and
     * returns the File for that same path.
     */
    public static File createPrivateFile(ThetaBaseActivity thetaBaseActivity, String text) throws IOException {
        FileOutputStream out = thetaBaseActivity.openFileOutput(METADATA_FILENAME, Context.MODE_PRIVATE);
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, CHARSET_UTF8));
        writer.append(text);
        // Closing the writer also closes the underlying stream; the returned file is resolved only
        // after the text is written.
        writer.close();
        return thetaBaseActivity.getFileStreamPath(METADATA_FILENAME);
    }

    public class StartPostActivityTask extends AsyncTask<Void, Void, Void> {
        /**
         * Maximum JPEG quality for the thumbnail file handed to PostActivity.
         */
        private final static int THUMB_JPEG_QUALITY = 100;
        private File file;
        private ThumbnailMakerInterface renderer;

        public StartPostActivityTask(File file, ThumbnailMakerInterface renderer) {
            this.file = file;
            this.renderer = renderer;
        }

        @Override
        protected Void doInBackground(Void... params) {
            //イメコンが適応されていない場合は、ファイルパスのみ引き渡す
            if(!isDesignatedComposition) {
                // Without a composition, PostActivity gets only the image path and a null
                // thumbnail path.
                PostActivity.startView(thetaBaseActivity, file.getAbsolutePath(), null, postInPostScreen);
            } else {
            //イメコンを適応する場合は1枚目のthumbnailを引き渡す
            OnCreateThumbBitmapListener onCreateThumbBitmapListener = new OnCreateThumbBitmapListener() {
                @Override
                public void onCreate(Bitmap thumbBitmap) {
                    OutputStream out = null;
                    String thumbFilePath = null;
                    try {
                        // A fixed name in private storage, so each post overwrites the previous
                        // thumbnail.
                        out = thetaBaseActivity.openFileOutput("tempThumbFile.jpg", Activity.MODE_PRIVATE);
                    } catch (FileNotFoundException e) {
                        Log.e(StartPostActivityTask.class.getSimpleName(), "failed to create thumbnail", e);
                    }
                    // If the file could not be opened, thumbFilePath stays null and PostActivity
                    // is still started, just without a thumbnail.
                    if (out != null) {
                        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_JPEG_QUALITY, out);
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(StartPostActivityTask.class.getSimpleName(), "failed to close thumbnail", e);
                        }
                        // The bitmap is recycled once it has been compressed, so the renderer must
                        // not use it after this callback.
                        thumbBitmap.recycle();
                        thumbFilePath = thetaBaseActivity.getFileStreamPath("tempThumbFile.jpg").getAbsolutePath();
                    }
                    PostActivity.startView(thetaBaseActivity, file.getAbsolutePath(), thumbFilePath, postInPostScreen);
                }
            };

            // PostActivity starts only when the renderer delivers its first thumbnail through the
            // callback, on whatever thread the renderer uses.
            renderer.startCreateThumbForPost(onCreateThumbBitmapListener);
            }

            // The task has no result and no onPostExecute; its whole effect is the PostActivity
            // start.
            return null;
        }
    }
}
