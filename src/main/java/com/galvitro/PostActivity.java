/*
 * Lets the user add a comment, a privacy choice and share options to a captured spherical image,
 * then either hands those choices back to the calling screen or uploads the image itself. onCreate
 * reads the image and thumbnail paths from the launching intent. onResume rebuilds the privacy
 * row, the Twitter switch and the thumbnail each time the screen returns, and onCreateOptionsMenu
 * wires the post button. When posting happens here, AsyncPostTask runs the upload chain in the
 * background, advances PostingDialog's progress bar after each step, and ends with a success or
 * failure dialog. The privacy choice is shared through the preference key privacy_choice, which
 * SettingPrivacyDialog writes and the activity reads back.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.api.entity.AccessToken;
import com.galvitro.api.entity.CreatePostResult;
import com.galvitro.api.entity.Credentials;
import com.galvitro.api.entity.InitiateSphericalphotoUploadResult;
import com.galvitro.aws.AwsUtil;
import com.galvitro.entity.Facebook;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.rexif.ExifReadException;
import com.galvitro.lib.rexif.ExifReader;
import com.galvitro.lib.rexif.entity.JpegImageData;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.ImageUtility;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.view.CircleProgressBar;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.post.Comment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Screen state lives in the fields below. postTask is also assigned by AsyncPostTask's
 * constructor, so PostingDialog can reach the running task to cancel it.
 */
public class PostActivity extends ThetaBaseActivity {

    /**
     * Intent extra keys. The two file-name keys carry paths in. Together with the keys below, the
     * image key also carries the user's choices back in the result intent when posting is left to
     * the caller.
     */
    public static final String EXTRA_NAME_IMAGE_FILE_NAME = "EXTRA_NAME_IMAGE_FILE_NAME";
    public static final String EXTRA_NAME_THUMB_FILE_NAME = "EXTRA_NAME_THUMB_FILE_NAME";
    public static final String EXTRA_NAME_NOTE = "note";
    public static final String EXTRA_NAME_PRIVACY = "privacy";
    public static final String EXTRA_NAME_POST_FACEBOOK = "willpostFacebook";
    public static final String EXTRA_NAME_POST_TWITTER = "willpostTwitter";
    public static final String EXTRA_NAME_HASH_TAG = "hashTagOn";
    public static final String EXTRA_NAME_LOCAL_HASH_TAG = "localHashTagOn";

    /**
     * Passed to TwitterActivity.startView as this screen's path when the Twitter switch is touched
     * without a Twitter login.
     */
    public static final String ACTIVITY_PATH = "post";
    /**
     * Boolean extra. True means this screen uploads the post itself; false, which is also the
     * default when the extra is absent, means the choices are returned to the caller.
     */
    public static final String EXTRA_NAME_POST_IN_POST_SCREEN = "EXTRA_NAME_POST_IN_POST_SCREEN";
    /**
     * Values stored under privacy_choice and sent to createPost. Any stored value other than
     * unlisted is handled as public.
     */
    private static final String PRIVACY_PUBLIC = "public";
    private static final String PRIVACY_UNLISTED = "unlisted";
    /**
     * Passed to the Comment view in onCreate. The view's count callback, set in
     * onCreateOptionsMenu, enables the post button only while the count is zero or more.
     */
    private static final int MAX_LENGTH_COMMENT = 256;

    private Button btnPost;
    private String imageFileName;
    private String thumbFileName;
    private Switch twitterPostSwitch;
    private boolean postInPostScreen;
    /**
     * Current privacy value. It is loaded from preferences in onResume, updated after the privacy
     * dialog is answered, and sent by the post button.
     */
    private String privacySetting;
    private AsyncPostTask postTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_post);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        imageFileName = intent.getStringExtra(EXTRA_NAME_IMAGE_FILE_NAME);
        thumbFileName = intent.getStringExtra(EXTRA_NAME_THUMB_FILE_NAME);
        postInPostScreen = intent.getBooleanExtra(EXTRA_NAME_POST_IN_POST_SCREEN, false);
        // Starts with a cancelled result that carries the launching intent, so leaving the screen
        // without posting reports RESULT_CANCELED. The post button replaces it with RESULT_OK when
        // the choices are handed back.
        setResult(Activity.RESULT_CANCELED, intent);

        Comment comment = (Comment) findViewById(R.id.comment);
        // Caps the comment at 256 characters. The view reports its count through the listener set
        // in onCreateOptionsMenu.
        comment.setMaxLengthComment(MAX_LENGTH_COMMENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All preference reads and writes in this screen use this same private file, so the
        // privacy and Twitter switch values persist between visits.
        SharedPreferences pref = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

        // Setting item: Privacy
        final View.OnClickListener settingPrivacyOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingPrivacyDialog().showAllowingStateLoss(getFragmentManager());
            }
        };
        LinearLayout LayoutPrivacy = (LinearLayout) findViewById(R.id.setting_privacy);
        LayoutPrivacy.setOnClickListener(settingPrivacyOnClickListener);
        TextView listTextView = (TextView) LayoutPrivacy.findViewById(R.id.setting_list_text);
        listTextView.setText(getString(R.string.text_privacy));

        privacySetting = pref.getString("privacy_choice", PRIVACY_PUBLIC); //if value for the specified key is not existed, return PRIVACY_PUBLIC
        updateSettingPrivacy();

        // Forces the wifi_status view to redraw on every resume.
        findViewById(R.id.wifi_status).invalidate();

        // Facebook sharing is turned off on every resume, and the post button also always sends
        // false for Facebook.
        setFacebookPost(false);

        twitterPostSwitch = (Switch) findViewById(R.id.switch_twitter);
        // Uses the stored switch value when one exists. On first use it defaults to on only for a
        // logged-in account created through Twitter. Example: no stored key, logged in and a
        // Twitter-created account gives true.
        boolean isTwitterPost = pref.contains("twitter_post_switch") ? pref.getBoolean("twitter_post_switch", false) :
                (isLoggedIn() && isThetaAccountCreatedByTwitterAccount());
        // The switch shows as checked only while a Twitter login exists, whatever the stored
        // value.
        twitterPostSwitch.setChecked(isTwitterLogin() && isTwitterPost);
        twitterPostSwitch.setClickable(true);
        // Both listeners are cleared before the one matching the current login state is attached.
        // onResume runs on every return to this screen, and a listener from an earlier visit would
        // otherwise stay in place.
        twitterPostSwitch.setOnTouchListener(null);
        twitterPostSwitch.setOnCheckedChangeListener(null);
        // Without a Twitter login the switch cannot toggle. The touch listener consumes every
        // event by returning true, and on finger lift it switches network and then opens
        // TwitterActivity.
        if (!isTwitterLogin()) {
            twitterPostSwitch.setClickable(false);
            twitterPostSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        // TwitterActivity is opened only from the success callback, after the
                        // network switch has finished.
                        switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                            @Override
                            public void onSuccess() {
                                TwitterActivity.startView(PostActivity.this, PostActivity.ACTIVITY_PATH, imageFileName);
                            }
                        });
                    }
                    return true;
                }
            });
        } else {
            // With a login, each toggle is passed straight to setTwitterPost.
            twitterPostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setTwitterPost(isChecked);
                }
            });
        }

        // The thumbnail is reloaded on every resume, after the switch setup.
        setThumbnail();
    }

    /**
     * A given thumbnail path is loaded directly. Otherwise the thumbnail embedded in the image's
     * EXIF data is cut into a circle. If the EXIF read fails or holds no thumbnail, the Comment
     * view's thumbnail is cleared instead. If the image file does not exist, the screen closes
     * with an error toast.
     */
    private void setThumbnail() {
        ImageView image = (ImageView) findViewById(R.id.post_thumb);
        if (thumbFileName != null) {
            // The path is used as is, and no EXIF read happens in this branch.
            Drawable thumb = Drawable.createFromPath(thumbFileName);
            image.setImageDrawable(thumb);
        } else {
            ExifReader exif;

            File file = new File(imageFileName);
            if (file.exists()) {
                // Both read failures are handled the same way: log, clear the Comment thumbnail,
                // and return without touching the ImageView.
                try {
                    exif = new ExifReader(file);
                } catch (IOException e) {
                    Log.d("PostActivity", "failed to load thumb.", e);
                    ((Comment) findViewById(R.id.comment)).setThumbnail(null);
                    return;
                } catch (ExifReadException e) {
                    Log.d("PostActivity", "failed to load thumb.", e);
                    ((Comment) findViewById(R.id.comment)).setThumbnail(null);
                    return;
                }
                JpegImageData thumbnail = exif.getThumbnail();
                if (thumbnail != null) {
                    byte[] dataObject = thumbnail.getData();
                    Bitmap circleThumb = ImageUtility.createCircleThumb(dataObject);
                    Drawable thumb = new BitmapDrawable(getResources(), circleThumb);
                    image.setImageDrawable(thumb);
                    // The anti-alias ring is shown only for the circle thumbnail built here, never
                    // for a thumbnail loaded from a file.
                    CircleProgressBar circleAntiAlias = (CircleProgressBar) findViewById(R.id.circle_anti_alias);
                    circleAntiAlias.setVisibility(View.VISIBLE);
                } else {
                    ((Comment) findViewById(R.id.comment)).setThumbnail(null);
                }
            } else {
                // With no image file there is nothing to post, so the screen closes. The toast
                // uses the application context because the activity is finishing.
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.general_error_occurred), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens this screen at once when the app is in the foreground. Otherwise it stores the launch
     * in the shared onActivityStartListener with the same arguments, to run later through
     * onStartActivity. A later background call replaces any launch stored earlier.
     */
    public static void startView(final Activity activity, final String imageFileName, final String thumbFileName, final boolean postInPostScreen) {
        if (isApplicationForeground(activity)) {
            startViewPost(activity, imageFileName, thumbFileName, postInPostScreen);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewPost(activity, imageFileName, thumbFileName, postInPostScreen);
                }
            };
        }
    }

    private static void startViewPost(final Activity activity, final String imageFileName, final String thumbFileName, final boolean postInPostScreen) {
        Intent intent = new Intent(activity, PostActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing instance of this screen and
        // removes activities above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_NAME_IMAGE_FILE_NAME, imageFileName);
        intent.putExtra(EXTRA_NAME_THUMB_FILE_NAME, thumbFileName);
        intent.putExtra(EXTRA_NAME_POST_IN_POST_SCREEN, postInPostScreen);
        // Started for a result, so the caller receives either the RESULT_OK choices or the
        // RESULT_CANCELED set in onCreate. The request code is 1.
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();

        final Comment comment = (Comment) findViewById(R.id.comment);
        btnPost = (Button) findViewById(R.id.btn_post);

        btnPost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The comment and switch states are read when the button is tapped, not when the
                // listener is created.
                String note = comment.getText();
                // Facebook sharing is always off from this button.
                boolean isFacebookChecked = false;
                boolean isTwitterChecked = twitterPostSwitch.isChecked();
                // ハッシュタグの付加があったかチェックする
                boolean isHashTagChecked = comment.isHashTagSwitchChecked();
                // ローカルハッシュタグの付加があったかチェックする
                boolean isLocalHashTagChecked = comment.isLocalHashTagSwitchChecked();
                // When posting happens here, AsyncPostTask runs. Otherwise the same values go back
                // to the caller in a RESULT_OK intent and the screen closes.
                if (postInPostScreen) {
                    postTask = new AsyncPostTask(imageFileName, note, privacySetting, isFacebookChecked, isTwitterChecked, isHashTagChecked, isLocalHashTagChecked);
                    postTask.execute();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_NAME_IMAGE_FILE_NAME, imageFileName);
                    intent.putExtra(EXTRA_NAME_NOTE, note);
                    intent.putExtra(EXTRA_NAME_PRIVACY, privacySetting);
                    intent.putExtra(EXTRA_NAME_POST_FACEBOOK, isFacebookChecked);
                    intent.putExtra(EXTRA_NAME_POST_TWITTER, isTwitterChecked);
                    // ハッシュタグ付加チェック結果を送出する
                    intent.putExtra(EXTRA_NAME_HASH_TAG, isHashTagChecked);
                    // ローカルハッシュタグ付加チェック結果を送出する
                    intent.putExtra(EXTRA_NAME_LOCAL_HASH_TAG, isLocalHashTagChecked);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        comment.setOnCommentCountChangeListener(new Comment.OnCommentCountChangeListener() {
            @Override
            public void onCommentCountChange(int commentable) {
                // Example: a count of 0 keeps the button enabled, and -1 disables it.
                btnPost.setEnabled(commentable >= 0);
            }
        });

        return true;
    }

    /**
     * Single-choice privacy picker with its own pair of index constants. It writes the choice to
     * privacy_choice synchronously, then notifies the attached PostActivity, which reads the same
     * key back.
     */
    public static class SettingPrivacyDialog extends ThetaDialogFragment {

        private static final int PRIVACY_PUBLIC_INDEX = 0;
        private static final int PRIVACY_UNLISTED_INDEX = 1;

        private PostActivity postActivity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be a PostActivity, because any other activity makes this cast throw.
            postActivity = (PostActivity) activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final SharedPreferences sharedPreferences
                    = getActivity().getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            String privacySetting = sharedPreferences.getString("privacy_choice", PRIVACY_PUBLIC); //privacy default
            // Any stored value other than unlisted, including the default, preselects public.
            // Example: a stored unlisted gives index 1.
            final int defaultSettingIndex = PRIVACY_UNLISTED.equals(privacySetting) ?
                    PRIVACY_UNLISTED_INDEX : PRIVACY_PUBLIC_INDEX;

            final String[] selectArray = {
                    getString(R.string.text_privacy_public),
                    getString(R.string.text_privacy_unlisted)};
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case PRIVACY_UNLISTED_INDEX:
                            editor.putString("privacy_choice", PRIVACY_UNLISTED);
                            // commit writes synchronously, so the value is stored before
                            // onSettingPrivacyDialogClicked reads it back below.
                            editor.commit();
                            break;
                        case PRIVACY_PUBLIC_INDEX:
                        // Any index other than unlisted falls through to public.
                        default:
                            editor.putString("privacy_choice", PRIVACY_PUBLIC);
                            editor.commit();
                            break;
                    }
                    SettingPrivacyDialog.this.dismissAllowingStateLoss();
                    // remind PostActivity dialog has been clicked
                    postActivity.onSettingPrivacyDialogClicked();
                }
            };
            return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog))
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.text_privacy)
                    .setSingleChoiceItems(selectArray, defaultSettingIndex, click).create();
        }
    }

    /**
     * Reads the saved privacy value again so the field matches what the dialog stored. Choosing
     * unlisted also unchecks the Twitter switch. When the change listener is attached, that
     * uncheck passes false to setTwitterPost.
     */
    private void onSettingPrivacyDialogClicked() {
        final SharedPreferences sharedPreferences
                = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);
        String privacy = sharedPreferences.getString("privacy_choice", PRIVACY_PUBLIC); //privacy default
        if (PRIVACY_UNLISTED.equals(privacy)) { // when it's unlisted
            privacySetting = PRIVACY_UNLISTED;
            twitterPostSwitch.setChecked(false); // set twitter off
        } else {
            privacySetting = PRIVACY_PUBLIC;
        }
        updateSettingPrivacy();
    }

    /**
     * Sets the privacy row's status text from privacySetting. Any value other than unlisted is
     * displayed as public.
     */
    private void updateSettingPrivacy() {
        LinearLayout LayoutPrivacy = (LinearLayout) findViewById(R.id.setting_privacy);
        TextView statusTextView = (TextView) LayoutPrivacy.findViewById(R.id.setting_list_status);
        if (PRIVACY_UNLISTED.equals(privacySetting)) { // when it's unlisted
            statusTextView.setText(getString(R.string.text_privacy_unlisted));
        } else {
            statusTextView.setText(getString(R.string.text_privacy_public));
        }
    }

    /**
     * Posts the image in ordered steps on a background thread. It gets an access token, then
     * starts an upload that returns temporary storage credentials and target URIs. It puts the
     * equirectangular image, puts generated metadata, completes the upload to get a sphere id, and
     * creates the post. It can then tweet and share to Facebook. Each finished step publishes
     * PROGRESS_RATIO to the posting dialog, and a cancel check runs between steps. A failure
     * before the post exists returns false, while share failures afterwards only set flags that
     * onPostExecute reads.
     */
    protected class AsyncPostTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Each step adds one unit to the bar, and maxProgress in onPreExecute counts steps in this
         * unit.
         */
        private static final int PROGRESS_RATIO = 1;

        private String imageFileName;
        private String note;
        private String privacy;
        private boolean willPostFacebook;
        private boolean willPostTwitter;
        /**
         * These flags are set in the background and read in onPostExecute to show separate failure
         * dialogs. Both are reset after those dialogs are shown.
         */
        private boolean isTwitterPostFailed;
        private boolean isFacebookPostFailed;
        private boolean hashTagOn;
        private boolean localHashTagOn;

        /**
         * Filled from API and storage service errors, and used for logging and the tracking
         * labels.
         */
        private int statusCode;
        private String errorCode;

        /**
         * Shown by the cancel button while cancellation runs, and dismissed in onCancelled.
         */
        SimpleProgressDialogFragment cancellingDialog = new SimpleProgressDialogFragment();
        /**
         * Set by createPost. It is then used by the tweet, by the Facebook share and by
         * PostSucceededDialog's open button.
         */
        CreatePostResult postResult;
        private PostingDialog postingDialog;

        protected AsyncPostTask(String imageFileName, String note, String privacy, boolean willPostFacebook, boolean willPostTwitter, boolean hashTagOn, boolean localHashTagOn) {
            this.imageFileName = imageFileName;
            this.note = note;
            this.privacy = privacy;
            this.willPostFacebook = willPostFacebook;
            this.willPostTwitter = willPostTwitter;
            this.hashTagOn = hashTagOn;
            this.localHashTagOn = localHashTagOn;
            // The task registers itself in the activity field, so PostingDialog's cancel paths act
            // on this task.
            postTask = this;
        }

        protected void showSimpleProgressDialog() {
            cancellingDialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected void onPreExecute() {
            // The five base steps match the five publishProgress calls from initiate through
            // create post. Twitter adds one step; Facebook adds one only when the account was also
            // created through Twitter. Example: Twitter on and Facebook off gives 6.
            int maxProgress = 5;
            if (willPostTwitter) {
                maxProgress++;
            }
            if (willPostFacebook && isThetaAccountCreatedByTwitterAccount()) {
                maxProgress++;
            }
            postingDialog = new PostingDialog(maxProgress);
            postingDialog.showAllowingStateLoss(getFragmentManager());
            GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "post", "post from timeline");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a token nothing is uploaded: the toast is shown and the task reports
            // failure.
            AccessToken accessToken = getAccessToken();
            if (accessToken == null) {
                failedToShareSNSToast.show();
                return false;
            }

            // Cancel checks sit between steps, so a cancelled task stops at the next step boundary
            // and records a cancel label instead of an error label.
            if (isCancelled()) {
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeCancelLabel(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }

            InitiateSphericalphotoUploadResult initiateResult;
            try {
                // Uses the access token's key pair. The result carries the storage credentials,
                // the upload URIs and the edit reference that the next steps need.
                initiateResult = ThetaApiConnector.initiateSphericalphotoUpload(
                        accessToken.getAccessKeyId(),
                        accessToken.getSecretAccessKey()
                );
            } catch (ThetaApiException e) {
                // API failures keep the HTTP status and error code for the log and the tracking
                // label, and the task then reports failure.
                statusCode = e.getStatus();
                errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when initiate sphericalphoto upload.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, statusCode, errorCode, "error with initiating upload.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }
            publishProgress(PROGRESS_RATIO);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeCancelLabel(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }

            Credentials credentials = initiateResult.getCredentials();
            // Storage calls use the session credentials returned by initiate, not the access
            // token's keys. The endpoint comes from the s3_endpoint string resource.
            AmazonS3 s3 = new AmazonS3Client(new BasicSessionCredentials(
                    credentials.getAccessKeyId(),
                    credentials.getSecretAccessKey(),
                    credentials.getSessionToken()));
            s3.setEndpoint(getString(R.string.s3_endpoint));

            try {
                Log.d("SphereViewActivity", "equirectangular uri : " + initiateResult.getEquirectangular().getUri());
                // Uploads the image file to the equirectangular URI returned by initiate.
                s3.putObject(AwsUtil.generatePutObjectRequest(
                        initiateResult.getEquirectangular().getUri(),
                        new File(imageFileName)));
            } catch (AmazonServiceException e) {
                // Service errors carry a status and a code. Client and I/O errors carry neither,
                // so they use the shorter error label.
                statusCode = e.getStatusCode();
                errorCode = e.getErrorCode();
                Log.e("SphereViewActivity", "error occurred when put equirectangular.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, statusCode, errorCode, "error with putting equirectangular.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            } catch (AmazonClientException e) {
                Log.e("SphereViewActivity", "error occurred when put equirectangular.", e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, "error with putting equirectangular.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            } catch (IOException e) {
                Log.e("SphereViewActivity", "error occurred when put equirectangular.", e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, "error with putting equirectangular.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }
            publishProgress(PROGRESS_RATIO);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeCancelLabel(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }

            try {
                Log.d("SphereViewActivity", "metadata uri : " + initiateResult.getMetadata().getUri());
                // Metadata is generated, written to a private file, and then uploaded to the
                // metadata URI.
                File metadataFile = PostUtil.createPrivateFile(PostActivity.this, PostUtil.generateMetadata());
                s3.putObject(AwsUtil.generatePutObjectRequest(
                        initiateResult.getMetadata().getUri(),
                        metadataFile));
            } catch (AmazonServiceException e) {
                statusCode = e.getStatusCode();
                errorCode = e.getErrorCode();
                Log.e("SphereViewActivity", "error occurred when put metadata.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, statusCode, errorCode, "error with putting metadata.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            } catch (AmazonClientException e) {
                Log.e("SphereViewActivity", "error occurred when put metadata.", e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, "error with putting metadata.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            } catch (IOException e) {
                Log.e("SphereViewActivity", "error occurred when put metadata.", e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, "error with putting metadata.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }
            publishProgress(PROGRESS_RATIO);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeCancelLabel(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }

            String sphereId;
            try {
                Log.d("SphereViewActivity", "edit : " + initiateResult.getEdit());
                // Completion uses the edit reference from initiate and returns the sphere id that
                // the post refers to.
                sphereId = ThetaApiConnector.completeSphericalphotoUpload(
                        initiateResult.getEdit(),
                        accessToken.getAccessKeyId(),
                        accessToken.getSecretAccessKey());

                Log.d("SphereViewActivity", "sphereId : " + sphereId);
            } catch (ThetaApiException e) {
                statusCode = e.getStatus();
                errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when complete sphericalphoto upload.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, statusCode, errorCode, "error with completing upload.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }
            publishProgress(PROGRESS_RATIO);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeCancelLabel(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }

            try {
                // A tag is prefixed by a space only when the note is not empty. Example: note
                // hello with both tags on becomes hello, space, hash tag, space, local hash tag.
                // An empty note with only the hash tag becomes just the tag, with no leading
                // space.
                String postNote = note;
                if (hashTagOn) {
                    // 文章が空文字列でなければスペースを挟んでハッシュタグを付加する
                    if (!postNote.isEmpty()) {
                        postNote = postNote + " ";
                    }
                    postNote = postNote + getString(R.string.text_hash_tag);
                }
                if (localHashTagOn) {
                    // 文章が空文字列でなければスペースを挟んでローカルハッシュタグを付加する
                    if (!postNote.isEmpty()) {
                        postNote = postNote + " ";
                    }
                    postNote = postNote + getString(R.string.text_local_hash_tag);
                }

                // The first argument is null. The post uses the sphere id, the tagged note and the
                // privacy value chosen on screen.
                postResult = ThetaApiConnector.createPost(
                        null,
                        sphereId,
                        postNote,
                        privacy,
                        accessToken.getAccessKeyId(),
                        accessToken.getSecretAccessKey()
                );

                Log.d("SphereViewActivity", "id : " + postResult.getId());
                Log.d("SphereViewActivity", "note : " + postResult.getNote());
                Log.d("SphereViewActivity", "sphere_uri : " + postResult.getSphereUri());
                Log.d("SphereViewActivity", "thumbnail_uri : " + postResult.getThumbnailUri());
            } catch (ThetaApiException e) {
                statusCode = e.getStatus();
                errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when create post.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeErrorLabel(e, statusCode, errorCode, "error with creating post.", hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }
            publishProgress(PROGRESS_RATIO);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeCancelLabel(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter));
                return false;
            }

            // The tweet is sent only after the post exists, because its text uses the post's note
            // and sphere URI.
            if (willPostTwitter) {
                twitter4j.auth.AccessToken twitterAccessToken = getTwitterShareSetting();
                Twitter twitter = new TwitterFactory().getInstance();
                // The consumer key and secret come from string resources, and the user token comes
                // from getTwitterShareSetting.
                twitter.setOAuthConsumer(
                        getString(R.string.twitter_consumer_key),
                        getString(R.string.twitter_consumer_secret)
                );
                twitter.setOAuthAccessToken(twitterAccessToken);
                // A note that is empty, or that holds nothing but the added tags, gets the default
                // note text in front. Example: with the hash tag on and a note equal to that tag,
                // the base becomes default note, space, tag.
                String baseNote = postResult.getNote();
                if (baseNote.isEmpty()) {
                    baseNote = getString(R.string.text_note_default);
                } else if (hashTagOn && baseNote.equals(getString(R.string.text_hash_tag))) {
                    baseNote = getString(R.string.text_note_default) + " " + baseNote;
                } else if (localHashTagOn && baseNote.equals(getString(R.string.text_local_hash_tag))) {
                    baseNote = getString(R.string.text_note_default) + " " + baseNote;
                } else if (hashTagOn && localHashTagOn && baseNote.equals(getString(R.string.text_hash_tag) + " " + getString(R.string.text_local_hash_tag))) {
                    baseNote = getString(R.string.text_note_default) + " " + baseNote;
                }
                // ツイートに付け足す文章を作成する
                String tweetNote = PostUtil.makeTweetNote(PostActivity.this, baseNote, hashTagOn, localHashTagOn, postResult.getSphereUri());
                StatusUpdate status = new StatusUpdate(tweetNote);
                try {
                    twitter.updateStatus(status);
                    isTwitterPostFailed = false;
                } catch (TwitterException e) {
                    // Every failure branch sets the same flag and only the log message differs.
                    // The post still counts as a success, and onPostExecute adds a tweet-failure
                    // dialog.
                    if ("b2b52c28-1206f231 4ef6906d-2ed74fb5".equals(e.getExceptionCode())) {
                        Log.e("PostActivity", "failed to tweet by not having authority", e);
                        isTwitterPostFailed = true;
                    } else if (e.isCausedByNetworkIssue()) {
                        Log.e("PostActivity", "failed to tweet by networkissue", e);
                        isTwitterPostFailed = true;
                    } else {
                        Log.e("PostActivity", "failed to tweet", e);
                        isTwitterPostFailed = true;
                    }
                }
                // Published whether or not the tweet succeeded, so the bar stays in step with
                // maxProgress.
                publishProgress(PROGRESS_RATIO);
            }

            if (willPostFacebook) {
                // The share reports back through callbacks. The background thread therefore waits
                // on this latch, which each callback counts down.
                final CountDownLatch latch = new CountDownLatch(1);
                try {
                    Facebook.postPhoto(postResult.getNote(), imageFileName, new FacebookCallback<GraphResponse>() {
                        @Override
                        public void onSuccess(GraphResponse graphResponse) {
                            latch.countDown();
                        }

                        @Override
                        public void onCancel() {
                            latch.countDown();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.e("SphereViewActivity", "failed to post by Facebook error(" + error.getMessage() + ")");
                            latch.countDown();
                            isFacebookPostFailed = true;
                        }
                    });
                } catch (FileNotFoundException e) {
                    Log.e("SphereViewActivity", "failed to post facebook", e);
                    isFacebookPostFailed = true;
                    // A Facebook failure returns true because the post already exists. The flag
                    // makes onPostExecute add a Facebook failure dialog.
                    return true;
                }
                try {
                    // Returns after a callback counts down or after five minutes. Either way the
                    // task goes on and counts the step.
                    latch.await(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Log.e("PostActivity", "failed to post by latch error", e);
                    return true;
                }
                publishProgress(PROGRESS_RATIO);
            }
            // The success tracking label includes whether the tweet failed.
            GoogleAnalyticsTracking.track(PostActivity.this, "uiAction", "post", PostUtil.makeSuccessLabel(hashTagOn, localHashTagOn, willPostFacebook, willPostTwitter, isTwitterPostFailed));

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... increment) {
            // Runs on the UI thread, and each published value advances the bar by that amount.
            postingDialog.incrementBy(increment[0]);
        }

        @Override
        protected void onPostExecute(Boolean postSucceeded) {
            // Rebuilds the options menu, which runs onCreateOptionsMenu again and rebinds the post
            // button.
            invalidateOptionsMenu();

            // The posting dialog is dismissed only when it still has a dialog, since it may
            // already be gone.
            if ((postingDialog != null) && (postingDialog.getDialog() != null)) {
                postingDialog.dismissAllowingStateLoss();
            }

            // On success, failure dialogs for Twitter and Facebook are shown on top of the success
            // dialog when those shares failed.
            if (postSucceeded) {
                new PostSucceededDialog().showAllowingStateLoss(getFragmentManager());
                if (isTwitterPostFailed) {
                    PostUtil.SNSPostFailureDialog dialog = new PostUtil.SNSPostFailureDialog(R.string.text_failed_to_tweet);
                    dialog.showAllowingStateLoss(getFragmentManager());
                }
                if (isFacebookPostFailed) {
                    PostUtil.SNSPostFailureDialog dialog = new PostUtil.SNSPostFailureDialog(R.string.text_failed_to_facebook);
                    dialog.showAllowingStateLoss(getFragmentManager());
                }
                isTwitterPostFailed = false;
                isFacebookPostFailed = false;
            } else {
                // The failed dialog only dismisses itself, so the post screen stays open.
                new PostFailedDialog().showAllowingStateLoss(getFragmentManager());
            }
        }

        @Override
        protected void onCancelled() {
            if ((cancellingDialog != null) && (cancellingDialog.getDialog() != null)) {
                cancellingDialog.dismissAllowingStateLoss();
            }
            isTwitterPostFailed = false;
        }

        /**
         * Non-static, so its buttons can reach postResult and the activity. Yes opens the post's
         * sphere URI with an ACTION_VIEW intent and closes this screen. Close dismisses the dialog
         * and closes the screen.
         */
        public class PostSucceededDialog extends ThetaDialogFragment {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
                builder.setMessage(R.string.text_post_complete);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postResult.getSphereUri()));
                        PostActivity.this.startActivity(intent);
                        PostActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PostSucceededDialog.this.dismissAllowingStateLoss();
                        PostActivity.this.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                return dialog;
            }
        }

        /**
         * Only dismisses itself; the post screen stays open.
         */
        public static class PostFailedDialog extends ThetaDialogFragment {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
                builder.setMessage(R.string.text_failed_to_post);
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PostFailedDialog.this.dismissAllowingStateLoss();
                    }
                });
                AlertDialog dialog = builder.create();
                return dialog;
            }
        }

        /**
         * Progress dialog for AsyncPostTask. Its max comes from the constructor on first show and
         * from saved state after recreation. Both its cancel button and its cancel callback cancel
         * the task held in postTask.
         */
        public class PostingDialog extends ThetaDialogFragment {


            private static final String KEY_PROGRESS_MAX = "KEY_PROGRESS_MAX";
            private static final String KEY_CURRENT_PROGRESS = "KEY_CURRENT_PROGRESS";
            private int maxProgress;
            private ProgressBar progress;

            /**
             * The no-argument form leaves maxProgress at 0, so without saved state the bar's max
             * is 0.
             */
            PostingDialog() {

            }

            PostingDialog(int maxProgress) {
                this.maxProgress = maxProgress;
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
                builder.setMessage(R.string.posting_image);
                // The root of the inflated layout is used directly as the ProgressBar.
                progress = (ProgressBar) inflater.inflate(R.layout.dialog_posting_on_post_screen, null);
                // After recreation, the max and current progress come from the values saved in
                // onSaveInstanceState.
                if (savedInstanceState != null) {
                    int savedMax = savedInstanceState.getInt(KEY_PROGRESS_MAX);
                    progress.setMax(savedMax);
                    int savedCurrentProgress = savedInstanceState.getInt(KEY_CURRENT_PROGRESS);
                    progress.setProgress(savedCurrentProgress);
                } else {
                    progress.setMax(maxProgress);
                }
                setCancelable(false); // prevent from returning the phone's back button
                builder.setView(progress);
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a running task is cancelled. The cancelling dialog is shown
                                // first and stays until onCancelled dismisses it.
                                if (AsyncTask.Status.RUNNING == postTask.getStatus()) {
                                    postTask.showSimpleProgressDialog();
                                    PostingDialog.this.dismissAllowingStateLoss();
                                    postTask.cancel(true);
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                // Together with setCancelable(false), this stops outside touches and the back
                // button from closing the dialog while posting.
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }

            /**
             * Called from onProgressUpdate with PROGRESS_RATIO.
             */
            private void incrementBy(int i) {
                progress.incrementProgressBy(i);
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Saves the bar's max and position so onCreateDialog can restore them.
                outState.putInt(KEY_PROGRESS_MAX, progress.getMax());
                outState.putInt(KEY_CURRENT_PROGRESS, progress.getProgress());
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                // Any cancel of the dialog also cancels the upload task, interrupting it if it is
                // running.
                postTask.cancel(true);
            }
        }
    }
}
