/*
 * Shows a device's photos and videos as a grid grouped by capture date, lets the user pick items,
 * and downloads or deletes the picked items on background threads. makeThumbListView rebuilds the
 * grid and attaches one scroll listener and one layout listener per row; those call loadThumb,
 * which fetches images only for rows near the screen and releases them for rows far away.
 * startTransfer either shows a confirmation or conversion dialog or starts a TransferImageTask at
 * once; the task saves each item locally, writes it to the database and moves it between the
 * not-transferred and already-transferred lists. deleteImageTask removes items through the
 * subclass's deleteObject and prunes the same lists. The grid, checkedThumbList and the
 * selectMode, isTransfer and isTransferCancel flags are shared by the click handlers, the dialogs
 * and both tasks, so refreshes are suppressed while selecting or transferring.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.db.DBAdapter;
import com.galvitro.dualfisheye.PosterFrameCreator;
import com.galvitro.entity.Photo;
import com.galvitro.entity.Photo.FileResolution;
import com.galvitro.eventlistener.OnOverScrollRefreshListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.eventlistener.ConvertProgressingListener;
import com.galvitro.lib.eventlistener.DataReceivingListener;
import com.galvitro.lib.http.entity.ConvertVideoFormats;
import com.galvitro.lib.http.entity.ConvertVideoFormats.TopBottomCorrection;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.rexif.ExifReadException;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.ThetaLibUtil;
import com.galvitro.view.CircleProgressBar;
import com.galvitro.view.CircleProgressDialogFragment;
import com.galvitro.view.OverScrollableScrollView;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.SquareImageView;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.ThumbnailFrameLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

/**
 * Abstract base for the album screens. Subclasses supply refresh, thumbnail fetching (getThumb,
 * saveThumb), frame and row construction, object deletion and opening a single item. This class
 * owns the grid layout, lazy thumbnail loading, selection handling and the transfer and delete
 * flows built on those hooks.
 */
public abstract class ThumbListBaseActivity extends AlbumTabBaseActivity {

    /**
     * Tag placed on a thumbnail view whose drawable was already attached to its Photo when the
     * grid was built. loadThumb compares a view's tag by reference against this same constant and
     * never clears the image of a view that carries it, even when its row leaves the loading band.
     */
    private static final String DONT_REMOVE_THUMBNAL_IMAGE = "DONT_REMOVE_THUMBNAL_IMAGE"; //$NON-NLS-1$
    /**
     * Values of selectedTab. getLoadedThumbList maps 0 to thumbsNotTransferred, 1 to
     * thumbsAlreadyTransferred, 2 to a sorted merge of both, and any other value to an empty list.
     */
    protected static final int TAB_NOT_TRANSFERRED = 0;
    protected static final int TAB_ALREADY_TRANSFERRED = 1;
    protected static final int TAB_ALL = 2;
    protected static final int SECOND_TO_MILLISECONDS = 1000;
    /**
     * Thumbnail opacity: 0.5 marks a selected item and 1.0 an unselected one. The click handler,
     * the long-press handler and setVisibletyAllCheckMark all use these two values.
     */
    protected static final float THUMB_ALPHA_ON = 0.5f;
    protected static final float THUMB_ALPHA_OFF = 1.0f;
    /**
     * 47185920 bytes is 45 × 1024 × 1024. TransferConfirmDialog divides the total size by this
     * per-minute rate and rounds up, so 100 MiB (104857600 bytes) gives ceil(2.22) = 3 minutes.
     */
    protected static final long WIFI_TRANSFER_RATE_BYTE_PER_MINUTES = 47185920L;
    /**
     * Size above which startTransfer shows TransferConfirmDialog instead of starting at once, on
     * the branch for models other than the one it checks by name. It equals the 45 MiB rate above.
     */
    protected static final long TRANSFER_CONFIRM_DIALOG_DATA_SIZE = 47185920L;


    /**
     * Static band for lazy loading: the full screen width, extended one screen height above (a
     * negative top) and one below. makeThumbListView rebuilds it on every layout rebuild, and
     * loadThumb tests each row's first view against it.
     */
    private static Rect thumbnailLoadingArea;

    protected static final int RECENT_PHOTOS = 200;

    /**
     * Binary size units: MEGABYTE is 1,048,576 bytes and GIGABYTE is 1,073,741,824 bytes. They are
     * used for the transfer-size labels and the dialog messages.
     */
    protected static final long KILOBYTE = 1024L;
    protected static final long MEGABYTE = KILOBYTE * 1024L;
    protected static final long GIGABYTE = MEGABYTE * 1024L;


    /**
     * Dialog that asks whether to stop a running transfer. When this field is non-null,
     * TransferImageTask.onPostExecute closes it, so the dialog does not outlive the task.
     */
    protected CancelTransferDialog cancelTransferDialog;

    // OverScrollableView
    protected OverScrollableScrollView overScrollableView;

    /**
     * Photos currently selected, in the order they were tapped until startTransfer sorts them.
     * Tap, long-press and the two tasks all change it. It is cleared right after a transfer starts
     * and at the end of a delete run.
     */
    protected List<Photo> checkedThumbList = new ArrayList<Photo>();
    /**
     * Static, so the chosen tab is shared by every instance of every subclass and survives
     * activity recreation within the process. getLoadedThumbList reads it.
     */
    protected static int selectedTab = 0;
    protected static int selectedTabinCameraActivity = 0;


    /**
     * Items split by whether the Photo records a local image path; categorizeThumbList fills them.
     * Both must be non-null before categorizeThumbList, a transfer or a delete runs, because those
     * add to and remove from them directly.
     */
    protected List<Photo> thumbsNotTransferred;
    protected List<Photo> thumbsAlreadyTransferred;


    /**
     * One frame per displayed Photo, in layout order, rebuilt by makeThumbListView. startTransfer
     * picks the frames of the selected photos from here, in selection order, for the task's
     * progress display.
     */
    protected List<ThumbnailFrameLayout> thumbFrames = new ArrayList<>();

    /**
     * Listeners currently registered on the thumbnail layout's ViewTreeObserver. They are kept so
     * makeThumbListView can unregister them before rebuilding; otherwise rows that have been
     * removed would keep triggering thumbnail loads.
     */
    private List<ViewTreeObserver.OnScrollChangedListener> scrollListeners = new ArrayList<>();
    private List<ViewTreeObserver.OnGlobalLayoutListener> globalLayoutListeners = new ArrayList<>();

    /**
     * Static spinner shown after the user confirms a cancel, until the transfer task actually
     * stops. CancelTransferDialog creates it, and TransferImageTask.onPostExecute dismisses it and
     * sets it back to null.
     */
    static protected SimpleProgressDialogFragment cancelWaitingProgress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Selection mode starts off. The guards below then allow the initial load and any
        // pull-to-refresh while no transfer is running.
        selectMode = false;

        overScrollableView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        // A pull gesture reloads the list only when nothing is selected and no transfer is
        // running, so an in-progress selection or per-item progress display is not rebuilt under
        // the user.
        overScrollableView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
                if (!selectMode && !isTransfer) {

                    refresh();
                }
            }
        });

        if (!isTransfer && !selectMode) {
            refresh();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!isTransfer && !selectMode) {

            refresh();
        }
    }

    /**
     * サムネイル画像クリックリスナ
     *
     * @param view              画面要素
     * @param thumb             サムネ画像
     * @param circleProgressBar 進捗バー
     * @param check             チェックアイコン
     * @param thumbFrame        サムネイルのフレーム
     */
    protected void setOnThumbClickListener(final View view, final Photo thumb,
                                           final CircleProgressBar circleProgressBar,
                                           final ImageView check, final ThumbnailFrameLayout thumbFrame) {
        // In selection mode, a tap toggles this item's selection and updates the title count.
        // Outside selection mode, and only when no transfer is running, it opens the item with
        // showSphereView. If the item records a local file that no longer exists, it shows a toast
        // and reloads the list instead.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView checkArea = (ImageView) thumbFrame.findViewById(R.id.check_area);
                if (selectMode) {

                    // The check mark's visibility is the selection state. When it is visible, the
                    // tap deselects: the check is hidden, the empty check area is shown, full
                    // opacity is restored and the photo leaves checkedThumbList. Otherwise the
                    // reverse happens.
                    if (check.isShown()) {
                        check.setVisibility(View.INVISIBLE);
                        checkArea.setVisibility(View.VISIBLE);
                        view.setAlpha(THUMB_ALPHA_OFF);
                        checkedThumbList.remove(thumb);
                        updateSelectModeView();
                    } else {
                        view.setAlpha(THUMB_ALPHA_ON);
                        checkedThumbList.add(thumb);
                        check.setVisibility(View.VISIBLE);
                        checkArea.setVisibility(View.INVISIBLE);
                        updateSelectModeView();
                    }
                } else {
                    if (!isTransfer) {
                        String imageFilePath = thumb.getImageFilePath();
                        // Only items with a recorded local path are checked for existence. Items
                        // without one go straight to showSphereView.
                        if (imageFilePath != null) {
                            if (!FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                                // ファイルが存在しない場合は再描画
                                fileNotFound.show();
                                refresh();
                                return;
                            }
                        }
                        showSphereView(thumb, v, circleProgressBar, thumbFrame);
                    }
                }
            }
        });
    }


    /**
     * Sets the title to the select_count format filled with the number of selected items, for
     * example 3, or to select_item when nothing is selected.
     */
    private void updateSelectModeView() {
        if (checkedThumbList.size() > 0) {
            setTitle(String.format(getString(R.string.select_count), checkedThumbList.size()));
        } else {
            setTitle(R.string.select_item);
        }
    }

    /**
     * 画像転送タスク
     */
    private class TransferImageTask extends AsyncTask<Photo, Float, Result> {
        /**
         * TransferImageTask downloads the given Photos one at a time on a background thread,
         * publishes progress by item index and returns a Result code. The code stays 0 when all
         * items succeed; 1 means cancelled, 2 shows the busy toast, 3 shows the connection failure
         * toast and closes the screen, 5 shows the save failure toast and 6 shows the no-space
         * toast. This field holds one progress bar per item index, taken from each Photo.
         */
        private CircleProgressBar[] circleProgressBar;
        /**
         * URI of the object being fetched. After a video conversion it holds the converted file's
         * URI, so later getVideo and cancelTransfer calls target that file.
         */
        private String fileUri;

        /**
         * 50 MiB step used when building the analytics label for a transferred movie's size.
         */
        private long BORDER_50MB = 50 * MEGABYTE;

        /**
         * For converted videos, conversion progress is shown first and download progress is scaled
         * on top of it. progressOffset stores the integer part of the last conversion value;
         * onDataReceive maps received bytes onto the range from that value to 100.
         */
        private int progressOffset = 0;
        private Float totalProgress = 0f;
        private long totalLength = 0;
        private long recieveLength = 0;
        /**
         * Outcome shared with the listener callbacks below. The loop reads it after each item to
         * decide whether to stop, and doInBackground returns it.
         */
        private Result gettingImage = new Result(0);

        private List<ThumbnailFrameLayout> thumbFrameLayouts;
        private TransferType convertType;
        private TopBottomCorrection correction;

        protected TransferImageTask(List<ThumbnailFrameLayout> thumbFrames, TransferType convertType, TopBottomCorrection correction) {
            super();

            thumbFrameLayouts = thumbFrames;
            this.convertType = convertType;
            this.correction = correction;
        }

        /**
         * Runs on the UI thread before doInBackground. If external storage writing is not yet
         * granted, it creates a one-count latch and requests the permission; doInBackground then
         * blocks on that latch until it is counted down.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        protected void onPreExecute() {
            changePhaseTo(Phase.TRANSFERRING);
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        protected Result doInBackground(Photo... params) {
            // Number of items still to process, shown in the title and decremented each time an
            // item finishes or is skipped.
            int transferCount = params.length;
            changeTitleTransferCount(transferCount);
            circleProgressBar = new CircleProgressBar[transferCount];


            // DB書き込み
            DBAdapter dbAdapter = new DBAdapter(ThumbListBaseActivity.this);

            // カメラ写真削除設定確認
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "RICOH_THETA", MODE_PRIVATE);
            // When this setting is on, every transferred or already-present item is deleted from
            // the camera with deleteObject, instead of being added to thumbsAlreadyTransferred.
            boolean deleteCameraPhoto = sharedPreferences.getBoolean(
                    "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false);

            ThetaController theta = null;

            // The permission wait and getting the controller happen before any item is touched,
            // and a failure here ends the task at once. Status 1002 or 1007 gives Result 2. Any
            // other controller error closes the connection and gives 3, as do an I/O error and an
            // interrupted wait.
            try {
                // 書き込み権限の許可を待つ
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }

                // A cancel confirmed while the task waited for permission ends it with Result 1
                // before it connects.
                if (isTransferCancel) {
                    return new Result(1);
                }

                theta = ThetaController.getInstance(getApplicationContext());

            } catch (ThetaException e) {
                Log.d("TransferImageTask", "failed to camera connection", e);
                if (1002 == e.getStatus() || 1007 == e.getStatus()) {
                    return new Result(2);
                } else {
                    closeIllegalConnection();
                    return new Result(3);
                }
            } catch (ThetaIOException ioe) {
                closeIllegalConnection();
                return new Result(3);
            } catch (InterruptedException e) {
                return new Result(3);
            }

            // i indexes both circleProgressBar and thumbFrameLayouts. It must therefore follow the
            // order of params, which startTransfer builds in the same order as the frames it
            // passes in.
            int i = 0;
            inner:
            for (Photo thumb : params) {
                circleProgressBar[i] = thumb.getCircleProgressBar();
                circleProgressBar[i].setProsessing(true);
                // 転送済みのファイルが端末に存在する場合は転送をスキップする
                if (thumb.getImageFilePath() != null) {
                    if (FileUtil.checkFileExists(getApplicationContext(),
                            thumb.getImageFilePath())) {
                        // サムネイル取得の進捗を100%にする
                        publishProgress(Float.valueOf(i), 100f);
                        i++;
                        changeTitleTransferCount(--transferCount);
                        if (deleteCameraPhoto) {
                            try {
                                // If deleting the camera copy fails, the task stops with Result 3
                                // after closing the connection, and the remaining items are not
                                // processed.
                                deleteObject(thumb);
                                thumbsAlreadyTransferred.remove(thumb);
                            } catch (IOException | ThetaException
                                    | ThetaIOException e) {
                                Log.d("TransferImageTask", "failed to delete thumbnail", e);
                                closeIllegalConnection();
                                gettingImage = new Result(3);
                                break inner;
                            }
                        }
                        continue inner;
                    } else {
                        if (thumbsAlreadyTransferred.contains(thumb)) {
                            // 端末にファイルが無いのに転送済み扱いになっていたら、ここで修正
                            thumbsAlreadyTransferred.remove(thumb);
                            thumbsNotTransferred.add(thumb);
                        }
                    }
                }

                // Starts as the original object URI. The video branches below may replace it with
                // a converted file's URI.
                this.fileUri = thumb.getFileUri();

                // Local destination built from the Photo by FileUtil. The catch blocks,
                // onCancelled and onException delete this file if the transfer of this item fails.
                final String imageFilePath = FileUtil.generateAvailableFilePath(thumb.generateObjectFilePath(), 0);
                try {
                    // Final copy of i, so the callbacks report progress for this item's index even
                    // though i changes later.
                    final int power = i;

                    final ThetaController thetaController = theta;
                    // Receives conversion progress. If a cancel has been confirmed, it asks the
                    // controller to cancel the conversion and records Result 1; if that request
                    // fails, it shows the failure toast and finishes the activity. Otherwise the
                    // displayed value is 100 × progress / 2.
                    ConvertProgressingListener convertListener = new ConvertProgressingListener() {
                        @Override
                        public void onConvert(float progress) {
                            if (isTransferCancel) {
                                try {
                                    thetaController.cancelConvert();
                                    gettingImage = new Result(1);
                                    return;
                                } catch (ThetaException | ThetaIOException e) {
                                    failedToConnectToast.show();
                                    finish();
                                }
                            }
                            // Its integer part becomes progressOffset, the starting point for the
                            // download share of the bar.
                            TransferImageTask.this.totalProgress = (100 * progress / 2);
                            progressOffset = totalProgress.intValue();
                            publishProgress(Float.valueOf(power), totalProgress);
                        }
                    };


                    DataReceivingListener dataReceivedListener = new DataReceivingListener() {
                        // The output stream is opened when this listener is created, before any
                        // request is sent, so the destination file exists from this point on.
                        FileOutputStream output = prepareToSavePhoto(imageFilePath);

                        @Override
                        public void onStart(long pictureLength) {
                            // Resets the byte counters for each item. This matters because the
                            // counters are task fields shared across loop iterations, and
                            // totalLength is also used later for the size label.
                            recieveLength = 0;
                            totalLength = pictureLength;
                        }

                        @Override
                        public void onCancelled() {
                            try {
                                if (output != null) {
                                    output.close();
                                }
                            } catch (IOException e1) {
                                output = null;
                            } finally {
                                File file = new File(imageFilePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }

                        // 写真保存
                        @Override
                        public void onDataReceive(byte[] bytes) {
                            try {
                                // Once a cancel is confirmed, the next chunk is not written: the
                                // transfer is cancelled, the stream is closed and Result 1 is
                                // recorded.
                                if (isTransferCancel) {
                                    thetaController.cancelTransfer(fileUri);
                                    output.close();
                                    gettingImage = new Result(1);
                                } else {
                                    output.write(bytes);
                                    recieveLength += bytes.length;
                                    // Scales received bytes into the range from progressOffset to
                                    // 100. For example, with offset 0, 3 MB of 12 MB gives 25;
                                    // with offset 50, the same bytes give 0.25 × 50 + 50 = 62.5.
                                    totalProgress = (float) recieveLength / (float) totalLength * (100 - progressOffset) + (float) progressOffset;
                                    publishProgress(Float.valueOf(power), totalProgress);
                                }
                            } catch (IOException e) {
                                // A write failure cancels the remote transfer and records Result 5
                                // (save failure). The stream is closed, and is set to null only if
                                // closing also fails.
                                Log.d("TransferImageTask", "onDataReceive", e);
                                thetaController.cancelTransfer(fileUri);

                                gettingImage = new Result(5);
                                try {
                                    output.close();
                                } catch (IOException e1) {
                                    output = null;
                                }
                            }
                        }

                        // 受信完了時の保存処理
                        @Override
                        public void onComplete() {
                            // Forces the bar to 100% and resets the offset, so the next item's
                            // download starts counting from zero.
                            publishProgress(Float.valueOf(power), (float) 100);
                            progressOffset = 0;

                            // The saved state is built in a fresh Photo and copied back into thumb
                            // only after the database write. saved separates failures: an
                            // IOException after the save, which can come from deleteObject, is
                            // treated as a connection failure (Result 3) and keeps the file, while
                            // one before the save deletes the file and gives Result 5.
                            Photo newPhoto = new Photo();
                            newPhoto.init(thumb);
                            boolean saved = false;
                            try {
                                output.flush();
                                output.close();

                                // For a JPG, the downloaded file is the image path. For an MP4, a
                                // poster frame JPEG is written to app-private storage and becomes
                                // the image path, the video duration in seconds is stored, and the
                                // downloaded file becomes the video file name.
                                if (newPhoto.getObjectFormat().equals("JPG")) {
                                    newPhoto.setImageFilePath(imageFilePath);
                                } else if (newPhoto.getObjectFormat().equals("MP4")) {
                                    // ポスターフレーム画像をアプリのfilesディレクトリ配下に保存する
                                    String createPoster = createMoviePosterFrameFileName(newPhoto);
                                    try {
                                        createMoviePosterFrame(imageFilePath, createPoster);
                                        newPhoto.setVideoPlayTime(calcMovieRecordedTimesBySecond(imageFilePath));
                                        newPhoto.setVideoFileName(imageFilePath);
                                        newPhoto.setImageFilePath(createPoster);

                                        // Analytics size label. Under 1 MiB it is "1MB". Under 50
                                        // MiB it is whole MiB, so 30.5 MiB gives "30MB". Below 1
                                        // GiB it is floored to a 50 MiB step, so 120 MiB gives
                                        // 120/50 = 2, then × 50 = "100MB". From 1 GiB up, the
                                        // label is the size divided by 100 MiB, followed by "GB".
                                        String transferSize = "";
                                        if (totalLength < BORDER_50MB) {
                                            if (totalLength < MEGABYTE) {
                                                transferSize = "1MB";
                                            } else {
                                                transferSize = String.valueOf(totalLength / MEGABYTE) + "MB";
                                            }
                                        } else if (totalLength < GIGABYTE) {
                                            transferSize = String.valueOf(totalLength / BORDER_50MB * 50) + "MB";
                                        } else {
                                            double gbsize = (double) totalLength / (MEGABYTE * 100);
                                            transferSize = String.valueOf(gbsize) + "GB";
                                        }
                                        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "movie_transported", transferSize);

                                    } catch (IOException | PosterFrameCreator.PosterFrameCreatingFailedException e) {
                                        // If the poster frame or duration cannot be produced, both
                                        // files are removed and Result 5 is recorded. The method
                                        // returns before the database write, so the item stays in
                                        // the not-transferred list.
                                        Log.d("TransferImageTask", "failed to create movie file", e);
                                        new File(imageFilePath).delete();
                                        deleteFile(createPoster);
                                        gettingImage = new Result(5);
                                        return;
                                    }
                                }

                                // The app-side thumbnail name is set to the camera thumbnail name,
                                // so the database entry refers to the same thumbnail file.
                                newPhoto.setAppThumbFileName(newPhoto.getCameraThumbFileName());

                                dbAdapter.save(newPhoto);
                                saved = true;
                                thumb.init(newPhoto);

                                // Passes the new file's path to FileUtil.updateExternalMedia
                                // before the item moves between lists.
                                FileUtil.updateExternalMedia(
                                        getApplicationContext(),
                                        imageFilePath);

                                // The item leaves the not-transferred list. It then either goes to
                                // the already-transferred list or, with the delete setting on, is
                                // removed from the camera.
                                thumbsNotTransferred.remove(thumb);
                                if (deleteCameraPhoto) {
                                    deleteObject(thumb);
                                } else {
                                    // カメラ側の転送済みデータリストに移動
                                    thumbsAlreadyTransferred.add(thumb);
                                }


                                reStartLittlePlanetService();

                            } catch (IOException e) {
                                output = null;
                                if (saved) {
                                    closeIllegalConnection();
                                    gettingImage = new Result(3);
                                } else {
                                    new File(imageFilePath).delete();
                                    gettingImage = new Result(5);
                                }
                            } catch (ThetaException | ThetaIOException e1) {
                                output = null;
                                closeIllegalConnection();
                                gettingImage = new Result(3);
                            }
                        }

                        // 例外発生時
                        @Override
                        public void onException(Exception e) {
                            // Status 1007 gives Result 2. Status 1002 gives Result 2 only when the
                            // controller reports a capture mode listed in CAPTURE_MODE_VIDEO, and
                            // gives 3 if that query fails. Any other status leaves the result
                            // unchanged. In every case the stream is closed and the partial file
                            // is deleted.
                            Log.d("TransferImageTask", "onException", e);
                            if (e instanceof ThetaException) {
                                ThetaException e1 = (ThetaException) e;
                                if (1007 == e1.getStatus()) {
                                    gettingImage = new Result(2);
                                } else if (1002 == e1.getStatus()) {
                                    try {
                                        ThetaController sub = ThetaController.getInstance(getApplicationContext());
                                        if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(sub.getOptions(new OptionNames().captureMode()).getCaptureMode())) {
                                            gettingImage = new Result(2);
                                        }
                                    } catch (ThetaException | ThetaIOException e2) {
                                        gettingImage = new Result(3);
                                    }
                                }
                            }
                            try {
                                if (output != null) {
                                    output.close();
                                }
                            } catch (IOException e1) {
                                output = null;
                            } finally {
                                File file = new File(imageFilePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    };
                    // JPG items are fetched with getImage. MP4 items are fetched according to
                    // convertType. Other formats are not requested here.
                    if (thumb.getObjectFormat().equals("JPG")) {
                        theta.getImage(thumb.getFileUri(), dataReceivedListener);
                    } else if (thumb.getObjectFormat().equals("MP4")) {
                        ConvertVideoFormats format_2k = ConvertVideoFormats.create2kFormats(fileUri, correction);
                        ConvertVideoFormats format_4k = ConvertVideoFormats.create4kFormats(fileUri, correction);
                        // NO_CONVERT fetches the original. CONVERT_2K converts MOVIE_LARGE and
                        // MOVIE_MIDDLE files with the 2k formats and fetches other files as they
                        // are. CONVERT_4K converts MOVIE_LARGE with the 4k formats, converts
                        // MOVIE_MIDDLE with the 2k formats, and fetches other files as they are.
                        // Both format objects are built from the original URI and the chosen
                        // correction.
                        switch (convertType) {
                            case NO_CONVERT:
                                theta.getVideo(thumb.getFileUri(), dataReceivedListener);
                                break;
                            case CONVERT_2K:
                                if (thumb.getFileResolution() == FileResolution.MOVIE_LARGE
                                        || thumb.getFileResolution() == FileResolution.MOVIE_MIDDLE) {
                                    try {
                                        fileUri = theta.convertVideoFile(format_2k, convertListener, thumb.getVideoPlayTime());
                                        theta.getVideo(fileUri, dataReceivedListener);
                                    } catch (ThetaException e) {
                                        // 変換済みだった場合は動画等を取得する。
                                        if (e.getStatus() == 1006) {
                                            theta.getVideo(fileUri, dataReceivedListener);
                                        } else {
                                            throw e;
                                        }
                                    }
                                } else {
                                    theta.getVideo(fileUri, dataReceivedListener);
                                }
                                break;
                            case CONVERT_4K:
                                try {
                                    if (thumb.getFileResolution() == FileResolution.MOVIE_LARGE) {
                                        fileUri = theta.convertVideoFile(format_4k, convertListener, thumb.getVideoPlayTime());
                                        theta.getVideo(fileUri, dataReceivedListener);
                                    } else if (thumb.getFileResolution() == FileResolution.MOVIE_MIDDLE) {
                                        fileUri = theta.convertVideoFile(format_2k, convertListener, thumb.getVideoPlayTime());
                                        theta.getVideo(fileUri, dataReceivedListener);
                                    } else {
                                        theta.getVideo(fileUri, dataReceivedListener);
                                    }
                                } catch (ThetaException e) {
                                    // 変換済みだった場合は動画等を取得する。
                                    if (e.getStatus() == 1006) {
                                        theta.getVideo(fileUri, dataReceivedListener);
                                    } else {
                                        throw e;
                                    }
                                }
                                break;
                        }
                    }

                    // Only results 1, 2 and 5 stop the loop here, and the cancel flag is cleared
                    // so that a later transfer does not start out cancelled. Any other value,
                    // including 3 set inside onComplete, counts the item as done and moves on to
                    // the next one.
                    if (gettingImage.getResult() != 2
                            && gettingImage.getResult() != 5
                            && gettingImage.getResult() != 1) {
                        i += 1;
                        changeTitleTransferCount(--transferCount);
                    } else {
                        isTransferCancel = false;
                        break inner;
                    }

                } catch (ThetaException e) {
                    Log.e("TransferImageTask", "failed to get info from camera", e);
                    // The partial file is removed before the status is examined. A relative path
                    // is resolved inside the app's files directory through getFileStreamPath.
                    File delFile = new File(imageFilePath);
                    if (delFile != null && !delFile.isAbsolute()) {
                        delFile = getFileStreamPath(imageFilePath);
                    }
                    if (delFile != null) {
                        delFile.delete();
                    }

                    // Maps the status: 1007 gives 2, 1019 gives 1, 1008 gives 6, and any unlisted
                    // status closes the connection and gives 3. For 1002, a video capture mode
                    // gives 2; otherwise the item is skipped and the loop continues.
                    if (1007 == e.getStatus()) {
                        gettingImage = new Result(2);
                        break inner;
                    } else if (e.getStatus() == 1019) {
                        gettingImage = new Result(1);
                        break inner;
                    } else if (1002 == e.getStatus()) {
                        try {
                            ThetaController sub = ThetaController.getInstance(getApplicationContext());
                            if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(sub.getOptions(new OptionNames().captureMode()).getCaptureMode())) {
                                gettingImage = new Result(2);
                                break inner;
                            }
                            // When a 1002 is skipped, the index advances so the next item's
                            // progress goes to its own frame, but the title count is not
                            // decremented.
                            i++;
                        } catch (ThetaException | ThetaIOException e1) {
                            gettingImage = new Result(3);
                            break inner;
                        }
                    } else if (1008 == e.getStatus()) {
                        gettingImage = new Result(6);
                        break inner;
                    } else {
                        closeIllegalConnection();
                        gettingImage = new Result(3);
                        break inner;
                    }
                } catch (IOException | ThetaIOException e) {
                    Log.d("TransferImageTask", "transfer failed", e);
                    File delFile = new File(imageFilePath);
                    if (delFile != null && !delFile.isAbsolute()) {
                        delFile = getFileStreamPath(imageFilePath);
                    }
                    if (delFile != null) {
                        delFile.delete();
                    }

                    // A local IOException means the file could not be saved (Result 5). A
                    // ThetaIOException is treated as a lost connection, which is closed before
                    // Result 3 is returned.
                    if (e instanceof IOException) {
                        gettingImage = new Result(5);
                        break inner;
                    } else {
                        closeIllegalConnection();
                        gettingImage = new Result(3);
                        break inner;
                    }
                }
            }

            return gettingImage;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // values[0] is the item index and values[1] the percentage. The label shows
            // floatToPercent of the value, while the bar receives the truncated integer, so 62.5
            // displays "62.5%" and sets the bar to 62.
            ThumbnailFrameLayout thumbFrame = thumbFrameLayouts.get(values[0].intValue());
            if (thumbFrame != null) {
                TextView percentText = (TextView) thumbFrame.findViewById(R.id.load_percent_text);
                if (percentText != null) {
                    String progress = floatToPercent(values[1]);
                    percentText.setText(progress);
                    percentText.bringToFront();
                }
            }

            circleProgressBar[values[0].intValue()].setProgress(values[1].intValue());
            circleProgressBar[values[0].intValue()].invalidate();
        }

        /**
         * 実行後動作
         *
         */
        @Override
        protected void onPostExecute(Result result) {
            // The grouped list is built from the current tab before any state is reset. For Result
            // 3 it is never used, because the activity finishes after showing the failure toast.
            Map<String, List<Photo>> thumbList = groupThumbsByCaptureDate(getLoadedThumbList());

            // Both flags are cleared before dialogs close and the phase returns to browsing, so
            // taps and pull-to-refresh work again as soon as the task ends.
            isTransfer = false;
            isTransferCancel = false;

            if (cancelTransferDialog != null) {
                cancelTransferDialog.closeDialog();
            }
            if (cancelWaitingProgress != null) {
                cancelWaitingProgress.dismissAllowingStateLoss();
                cancelWaitingProgress = null;
            }

            changePhaseTo(Phase.BROWSING);

            if (result.getResult() == 3) {
                failedToConnectToast.show();
                closeIllegalConnection();
                finish();
            } else {
                if (result.getResult() == 2) {
                    deviceBusyToast.show();
                } else if (result.getResult() == 5) {
                    failSaveImage.show();
                } else if (result.getResult() == 6) {
                    noFreeSpaceToast.show();
                    return;
                }

                if (thumbList != null) {
                    makeThumbListView(thumbList);
                }
            }
        }
    }

    protected int getTotalThumbs() {
        // Counts the thumbnails currently laid out by counting check_mark image views under the
        // grid container; each thumbnail frame contributes one.
        return getTotalThumbs(findViewById(R.id.thumb_linear_layout), 0);
    }

    private int getTotalThumbs(View view, int totalThumbs) {
        // Recursion stops at leaf views: casting a non-ViewGroup throws ClassCastException, which
        // is caught, and the count passed in is returned unchanged.
        try {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof ImageView
                        && child.getId() == R.id.check_mark) {
                    totalThumbs++;
                }
                totalThumbs = getTotalThumbs(child, totalThumbs);
            }
        } catch (ClassCastException e) {
        }

        return totalThumbs;
    }

    /**
     * 全てのチェックマークを表示し、サムネイルを薄暗く表示する
     */
    protected void setAllCheckMark() {
        // Only the views change here; checkedThumbList keeps its current entries, so the title
        // count reflects that list and not the marks.
        setVisibletyAllCheckMark(findViewById(R.id.thumb_linear_layout), true);
        updateSelectModeView();
    }

    protected void clearAllCheckMark() {
        setVisibletyAllCheckMark(findViewById(R.id.thumb_linear_layout), false);
        updateSelectModeView();
    }

    /**
     * Shows or hides the empty check areas that mark items as selectable, leaving the check marks
     * and the selection list unchanged.
     */
    protected void setAllCheckMarkArea() {
        setVisibilityAllCheckMarkArea(findViewById(R.id.thumb_linear_layout), true);
        updateSelectModeView();
    }

    protected void clearAllCheckMarkArea() {
        setVisibilityAllCheckMarkArea(findViewById(R.id.thumb_linear_layout), false);
        updateSelectModeView();
    }


    /**
     * 与えられたViewの全てのImageView要素に対し、再帰的にチェックマークの表示とサムネイルの透明度を切り替える。
     *
     * @param view
     */
    private static void setVisibletyAllCheckMark(View view, boolean selectMode) {
        // Walks the tree the same way as getTotalThumbs. It shows or hides every check_mark and
        // sets every circle_thumb to the selected or unselected opacity.
        try {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof ImageView) {
                    if (child.getId() == R.id.check_mark) {
                        if (selectMode) {
                            ((ImageView) child).setVisibility(View.VISIBLE);

                        } else {
                            ((ImageView) child)
                                    .setVisibility(View.INVISIBLE);
                        }
                    } else if (child.getId() == R.id.circle_thumb) {
                        if (selectMode) {
                            ((ImageView) child)
                                    .setAlpha(THUMB_ALPHA_ON);
                        } else {
                            ((ImageView) child)
                                    .setAlpha(THUMB_ALPHA_OFF);
                        }
                    }
                }
                setVisibletyAllCheckMark(child, selectMode);
            }
        } catch (ClassCastException e) {
        }
    }

    private static void setVisibilityAllCheckMarkArea(View view, boolean selectMode) {
        // Same recursive walk, touching only check_area image views.
        try {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof ImageView) {
                    if (child.getId() == R.id.check_area) {
                        if (selectMode) {
                            ((ImageView) child).setVisibility(View.VISIBLE);
                        } else {
                            ((ImageView) child).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                setVisibilityAllCheckMarkArea(child, selectMode);
            }
        } catch (ClassCastException e) {
        }

    }

    /**
     * Empty here; it does nothing unless a subclass overrides it.
     */
    protected void refreshTab() {

    }

    /**
     * 転送処理開始
     */
    protected void startTransfer(String modelName) {
        // Nothing happens when the selection is empty. Otherwise the selection is sorted by the
        // Photo's natural order, and compressed sizes are summed. The method also notes whether
        // any item is a MOVIE_LARGE or MOVIE_MIDDLE video, because that decides which dialog is
        // offered.
        if (checkedThumbList.size() != 0) {
            Collections.sort(checkedThumbList);
            long transferSize = 0l;

            boolean isIncluding4kMovieFile = false;
            boolean isIncluding2kMovieFile = false;
            for (Photo photo : checkedThumbList) {
                transferSize += photo.getObjectCompressedSize();
                if (photo.getFileResolution().equals(FileResolution.MOVIE_LARGE)) {
                    isIncluding4kMovieFile = true;
                }
                if (photo.getFileResolution().equals(FileResolution.MOVIE_MIDDLE)) {
                    isIncluding2kMovieFile = true;
                }
            }

            File sdcard = new File(Environment.getExternalStorageDirectory().getPath());

            // When the total exceeds the free space of external storage, a toast is shown, but the
            // flow below still runs.
            if (transferSize > sdcard.getFreeSpace()) {
                transferSizeOver.show();
            }

            // Frames are collected in the sorted selection order, so index i in TransferImageTask
            // refers to the frame of the i-th photo in the array it receives.
            List<ThumbnailFrameLayout> checkedThumbFrames = new ArrayList<>();
            for (Photo photo : checkedThumbList) {
                for (ThumbnailFrameLayout tf : thumbFrames) {
                    if (tf.getImage().equals(photo)) {
                        checkedThumbFrames.add(tf);
                        break;
                    }
                }
            }
            // For the model named here, a selection with a MOVIE_LARGE video offers
            // MovieConvertDialog, one with only MOVIE_MIDDLE videos offers
            // CorrectionConvertDialog, and any other selection starts at once with no conversion.
            // Other models start at once unless the total exceeds 45 MiB.
            if ("RICOH THETA V".equals(modelName)) {
                if (isIncluding4kMovieFile) {
                    MovieConvertDialog confirmDialog = MovieConvertDialog.newInstance(transferSize);
                    TransferConfirmListener tfl;
                    tfl = new MultiTransferConfirmDialogListener(checkedThumbFrames, checkedThumbList);
                    confirmDialog.setListener(tfl);
                    confirmDialog.show(getFragmentManager(), null);
                } else if (isIncluding2kMovieFile) {
                    CorrectionConvertDialog confirmDialog = CorrectionConvertDialog.newInstance(transferSize);
                    TransferConfirmListener tfl;
                    tfl = new MultiTransferConfirmDialogListener(checkedThumbFrames, checkedThumbList);
                    confirmDialog.setListener(tfl);
                    confirmDialog.show(getFragmentManager(), null);
                } else {
                    invalidateOptionsMenu();
                    // toArray gives the task its own array, so clearing the selection immediately
                    // afterwards does not change the items the task receives.
                    new TransferImageTask(checkedThumbFrames, TransferType.NO_CONVERT, TopBottomCorrection.APPLY).execute(checkedThumbList.toArray(new Photo[checkedThumbList.size()]));
                    checkedThumbList.clear();
                }
            } else {
                // 転送サイズが47185920 byte(45MB)を越える場合は警告とかを表示する。
                // 計算方法は45[MB] * 1024[KB] * 1024[B] = 47185920 [B]
                if (transferSize > TRANSFER_CONFIRM_DIALOG_DATA_SIZE) {
                    TransferConfirmDialog confirmDialog = new TransferConfirmDialog();
                    confirmDialog.setTransferSize(transferSize);
                    TransferConfirmListener tfl = new MultiTransferConfirmDialogListener(checkedThumbFrames, checkedThumbList);
                    confirmDialog.setListener(tfl);
                    confirmDialog.show(getFragmentManager(), null);
                } else {
                    invalidateOptionsMenu();
                    new TransferImageTask(checkedThumbFrames, TransferType.NO_CONVERT, TopBottomCorrection.APPLY).execute(checkedThumbList.toArray(new Photo[checkedThumbList.size()]));
                    checkedThumbList.clear();
                }
            }
        }
    }

    protected long getNumberOfPhotos() {
        DBAdapter dbAdapter = new DBAdapter(this);
        return dbAdapter.numberOfPhotosInApp();
    }

    /**
     * Keeps one decimal by cutting the string, without rounding: 37.86 gives "37.8%", 5.0 gives
     * "5.0%", and anything at or above 100 gives the integer part only, as in "100%". Values
     * printed in exponent form are first expanded: "1.0E-5" becomes "0.000010", giving "0.0%".
     */
    protected String floatToPercent(float input) {
        String n = String.valueOf(input);
        if (n.contains("E")) {
            n = new BigDecimal(n).toPlainString();
        }
        String[] sn = n.split("\\.", 0);

        if (input >= 100 || sn.length == 1) {
            return sn[0] + "%";
        }

        // 小数点以下1桁まで表示
        return sn[0] + "." + sn[1].charAt(0) + "%";
    }

    /**
     * 動画のポスターフレーム画像のファイル名を生成する
     */
    protected String createMoviePosterFrameFileName(Photo movie) {
        // Joins serial number, capture time in milliseconds and file name with underscores,
        // replacing every "MP4" in the name with "JPG". For example, serial S1, time 1000 and
        // R0010001.MP4 give "S1_1000_R0010001.JPG".
        return movie.getSerialNumber() + "_" + movie.getCaptureDate().getTime() + "_"
                + movie.getFileName().replace("MP4", "JPG");
    }

    /**
     * 動画ファイルからポスターフレーム画像を作成し、アプリのfilesディレクトリに保存する。
     * メインスレッド以外から呼び出すこと。
     */
    protected void createMoviePosterFrame(String movieFilePath, String posterFrameFileName)
            throws PosterFrameCreator.PosterFrameCreatingFailedException, IOException {
        // Refuses to run on the main thread by throwing PosterFrameCreatingFailedException. The
        // frame is written as a quality-100 JPEG into app-private files under the given name. A
        // failed compress becomes an IOException, the stream is closed either way, and the bitmap
        // is always recycled.
        if (Thread.currentThread().equals(getMainLooper().getThread())) {
            throw new PosterFrameCreator.PosterFrameCreatingFailedException("Require thread other than MainLooper");
        }
        Bitmap poster = PosterFrameCreator.create(new File(movieFilePath));
        try {
            FileOutputStream out = openFileOutput(posterFrameFileName, MODE_PRIVATE);
            try {
                if (!poster.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    Log.d("createMoviePosterFrame", posterFrameFileName + " is failed compress.");
                    throw new IOException();
                }
            } finally {
                out.flush();
                out.close();
            }
        } finally {
            poster.recycle();
        }
    }

    /**
     * 動画の再生時間を秒単位で取得する
     */
    protected int calcMovieRecordedTimesBySecond(String movieFilePath) throws IOException {
        // Reads the duration through a MediaPlayer on the file's descriptor and floors it to whole
        // seconds, so 12900 ms gives 12. The player is released and the stream closed whether or
        // not preparation succeeds.
        MediaPlayer player = new MediaPlayer();
        FileInputStream input = null;
        try {
            input = new FileInputStream(movieFilePath);
            FileDescriptor descriptor = input.getFD();
            player.setDataSource(descriptor);
            player.prepare();
            int seconds = player.getDuration() / SECOND_TO_MILLISECONDS;
            return seconds;
        } finally {
            player.release();
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Reloads the items. It is called on creation, on a new intent, on pull-to-refresh and when a
     * tapped item's local file is missing.
     */
    protected abstract void refresh();

    /**
     * ThetaからのImageデータ取得結果 <br>
     * Image形式:jpeg<br>
     * <br>
     * {@link GetImageCommandResult#SUCCESS} 成功<br>
     * {@link GetImageCommandResult#FILE_FORMAT_OTHER} ファイル形式異常<br>
     * {@link GetImageCommandResult#FAIL_STORE_FULL} ストレージフル<br>
     * {@link GetImageCommandResult#FAIL_ILLEGAL_FILE} ファイル異常<br>
     */
    protected enum GetImageCommandResult {
        /**
         * Outcome values returned by saveThumb for one thumbnail.
         */
        SUCCESS, FILE_FORMAT_OTHER, FAIL_STORE_FULL, FAIL_ILLEGAL_FILE
    }

    ;

    protected abstract void clearObject(Photo thumb) throws IOException, ThetaException, ThetaIOException;

    /**
     * サムネイル保存
     */
    protected abstract GetImageCommandResult saveThumb(Photo thumb) throws IOException, ThetaException,
            ExifReadException, ThetaIOException;

    /**
     * Removes one object. The delete task calls it for each selected item, and the transfer task
     * calls it after a transfer when the delete-after-transfer setting is on. Its checked
     * exceptions decide how each caller recovers.
     */
    protected abstract void deleteObject(Photo thumb) throws IOException, ThetaException, ThetaIOException;


    /**
     * Deletes every selected item on a background thread behind a non-cancelable progress dialog.
     * Items deleted successfully leave both lists, and the regrouped list of the current tab is
     * returned. A null result means the run stopped on a connection problem. Error handling
     * depends on the concrete activity: CameraAlbumActivity aborts on most errors, while
     * AppAlbumActivity notes dbError for I/O failures and carries on.
     */
    private class deleteImageTask extends AsyncTask<Void, Integer, Map<String, List<Photo>>> {

        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();

        private boolean dbError = false;
        private boolean isDeviceBusy = false;

        @Override
        protected void onPreExecute() {
            // A new dialog is created for every run, replacing the field initializer's instance
            // before it is shown.
            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            cpDialog.setCancelable(false);
            invalidateOptionsMenu();
        }

        @Override
        protected Map<String, List<Photo>> doInBackground(Void... params) {
            Map<String, List<Photo>> thumbList;
            thumbList = null;

            int progress = 0;

            // The maximum is the selection size. Progress is published before each deletion, so it
            // counts attempts: the third of five items shows 3.
            cpDialog.setMaxProgress(checkedThumbList.size());

            for (Photo thumb : checkedThumbList) {

                publishProgress(++progress);

                try {
                    deleteObject(thumb);
                } catch (IOException e) {
                    Log.d("deleteImageTask", "failed to delete thumb(thumb.getObjectHandle():" + thumb.getFileUri() + ")", e);
                    // I/O failure: a camera album closes the connection and returns null; an app
                    // album flags dbError and continues with the next item.
                    if (ThumbListBaseActivity.this instanceof CameraAlbumActivity) {
                        closeIllegalConnection();
                        return thumbList;
                    } else if (ThumbListBaseActivity.this instanceof AppAlbumActivity) {
                        dbError = true;
                    }
                    continue;
                } catch (ThetaException e) {
                    Log.d("deleteImageTask", "failed to delete thumb(thumb.getObjectHandle():" + thumb.getFileUri() + ")", e);
                    if (ThumbListBaseActivity.this instanceof CameraAlbumActivity) {
                        // In a camera album, status 1002 while the camera reports a video capture
                        // mode sets the busy flag and leaves the loop, and the run then returns a
                        // regrouped list as usual. Any other status, or a failed mode query,
                        // closes the connection and returns null.
                        if (1002 == e.getStatus()) {
                            try {
                                ThetaController sub = ThetaController.getInstance(getApplicationContext());
                                if (ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(sub.getOptions(new OptionNames().captureMode()).getCaptureMode())) {
                                    isDeviceBusy = true;
                                    break;
                                }
                            } catch (ThetaException | ThetaIOException e1) {
                            }
                        }
                        closeIllegalConnection();
                        return thumbList;
                    }
                    continue;
                } catch (ThetaIOException e) {
                    Log.d("deleteImageTask", "failed to delete thumb(thumb.getObjectHandle():" + thumb.getFileUri() + ")", e);
                    if (ThumbListBaseActivity.this instanceof CameraAlbumActivity) {
                        closeIllegalConnection();
                        return thumbList;
                    }
                    continue;
                }

                // 削除したサムネイルをリストから除く
                thumbsNotTransferred.remove(thumb);
                thumbsAlreadyTransferred.remove(thumb);
            }

            // The selection is cleared even when some items failed and were skipped, so those
            // items are no longer selected when the grid is redrawn.
            checkedThumbList.clear();
            thumbList = groupThumbsByCaptureDate(getLoadedThumbList());

            return thumbList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            cpDialog.setProgress(values[0]);

        }

        @Override
        protected void onPostExecute(Map<String, List<Photo>> thumbList) {
            changePhaseTo(Phase.BROWSING);
            invalidateOptionsMenu();

            // A null list or a flagged database error shows FailedToDeleteDialog, after any busy
            // or connection toast and a redraw when a list exists. The dialog's flag is true only
            // for a null list, and closing it then finishes the activity.
            if (thumbList == null || dbError) {
                if (isDeviceBusy) {
                    deviceBusyToast.show();
                } else if (thumbList == null) {
                    failedToConnectToast.show();
                }

                if (thumbList != null) {
                    makeThumbListView(thumbList);
                }
                cpDialog.dismissAllowingStateLoss();
                FailedToDeleteDialog alertDialog = FailedToDeleteDialog.newInstance(thumbList == null);
                alertDialog.showAllowingStateLoss(getFragmentManager());
            } else {
                if (isDeviceBusy) {
                    deviceBusyToast.show();
                }
                makeThumbListView(thumbList);
                cpDialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Confirms a delete. The positive button starts a new deleteImageTask on the hosting activity,
     * which must be a ThumbListBaseActivity because of the cast.
     */
    public static class DeleteDialog extends ThetaDialogFragment {

        public DeleteDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // First, we need a builder
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.ThetaDialog));

            // Construct a message and give the builder its message
            builder.setMessage(R.string.delete_confirm);

            builder.setPositiveButton(R.string.text_delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // delete photo
                            (((ThumbListBaseActivity) getActivity())).new deleteImageTask()
                                    .execute();
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() reaches onCancel below, so the cancel button is tracked in the same
                    // way as dismissing with back or an outside touch.
                    dialog.cancel();
                }
            });


            // Get our dialog from the builder
            AlertDialog dialog = builder.create();

            // We're done
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            GoogleAnalyticsTracking.track(getActivity(), "uiAction", "delete", "cancel from album_list");
        }
    }

    public static class FailedToDeleteDialog extends ThetaDialogFragment {

        /**
         * The disconnected flag is kept in the fragment arguments, so it survives recreation of
         * the dialog.
         */
        private static final String CAMERA_IS_DISCONNECTED = "CAMERA_IS_DISCONNECTED";

        public FailedToDeleteDialog() {

        }

        public static FailedToDeleteDialog newInstance(boolean cameraIsDisconnected) {
            FailedToDeleteDialog frag = new FailedToDeleteDialog();
            Bundle args = new Bundle();
            args.putBoolean(CAMERA_IS_DISCONNECTED, cameraIsDisconnected);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final boolean cameraIsDisconnected = getArguments().getBoolean(CAMERA_IS_DISCONNECTED);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.ThetaDialog));
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.error_delete_object);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cameraIsDisconnected) {
                        getActivity().finish();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            // Neither an outside touch nor back closes this dialog, so the close button, and the
            // finish it may trigger, is the only way out.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }

    }

    /**
     * Photoとその表示Viewの組
     */
    private class PhotoAndView {
        /**
         * Pairs a Photo with the view that shows its thumbnail, so loadThumb and LoadThumbTask can
         * update each view from its own Photo.
         */
        private Photo photo;
        private SquareImageView view;

        PhotoAndView(Photo photo, SquareImageView view) {
            this.photo = photo;
            this.view = view;
        }

        public Photo getPhoto() {
            return photo;
        }

        public SquareImageView getView() {
            return view;
        }
    }

    /**
     * 転送済み/未転送のリストにサムネイルを振り分ける。
     *
     * @param thumbList
     */

    protected void categorizeThumbList(List<Photo> thumbList) {
        // Items with a recorded image path go to the already-transferred list and the rest to the
        // not-transferred list. It only appends, so the lists must be emptied first to avoid
        // duplicates.
        for (Photo thumb : thumbList) {
            if (thumb.getImageFilePath() != null) {
                thumbsAlreadyTransferred.add(thumb);
            } else {
                thumbsNotTransferred.add(thumb);
            }
        }
    }

    /**
     * タブから画像を取得
     *
     * @return 指定されたタブの画像リスト
     */
    protected List<Photo> getLoadedThumbList() {
        // For tabs 0 and 1, the live list is returned, so callers that change it change the tab's
        // data. Tab 2 returns a new sorted list merged from both.
        List<Photo> thumbList;
        if (selectedTab == TAB_NOT_TRANSFERRED) {
            thumbList = thumbsNotTransferred;
        } else if (selectedTab == TAB_ALREADY_TRANSFERRED) {
            thumbList = thumbsAlreadyTransferred;
        } else if (selectedTab == TAB_ALL) {
            thumbList = new ArrayList<>();
            thumbList.addAll(thumbsNotTransferred);
            thumbList.addAll(thumbsAlreadyTransferred);
            Collections.sort(thumbList);
        } else {
            thumbList = new ArrayList<>();
        }
        return thumbList;
    }


    protected abstract int getGettingThumbMaxProgress(int thumbCount);

    protected abstract int getMaxThumbsCountInRow();

    protected abstract Drawable getThumb(Photo thumb) throws IOException, ExifReadException;

    /**
     * Creates the frame for one Photo in a row. firstThumb and lastThumb tell whether it opens or
     * closes the row.
     */
    protected abstract ThumbnailFrameLayout makeThumbFrame(final LinearLayout thumbRow, Photo photo, boolean firstThumb, boolean lastThumb);

    /**
     * isScrollTrigger is true only for the last row of a date group, as decided in
     * makeThumbListView.
     */
    protected abstract LinearLayout makeThumbRow(final boolean isScrollTrigger);

    /**
     * サムネイル画像一覧表示ViewからSphereViewに遷移
     *
     * @param thumb          サムネイル画像
     * @param v              {@link View}
     * @param circleProgress {@link CircleProgressBar} 画像取得中のドーナツ状プログレスバー
     */
    protected abstract void showSphereView(Photo thumb, View v, CircleProgressBar circleProgress, ThumbnailFrameLayout thumbFrame);

    /**
     * Rebuilds the whole grid from a map of date labels to items: a header per date followed by
     * rows of getMaxThumbsCountInRow frames. Previous listeners, frames and views are dropped
     * first, so rows that have been removed stop loading images.
     */
    @SuppressLint("NewApi")
    protected void makeThumbListView(Map<String, List<Photo>> thumbList) {
        OverScrollableScrollView scrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        scrollView.setGlobalLayoutListener();
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.thumb_linear_layout);

        ViewTreeObserver viewTreeObserver = linearLayout.getViewTreeObserver();

        for (ViewTreeObserver.OnScrollChangedListener litener : scrollListeners) {
            viewTreeObserver.removeOnScrollChangedListener(litener);
        }

        // Below API 16 the older removeGlobalOnLayoutListener name is used; later versions use
        // removeOnGlobalLayoutListener.
        if (Build.VERSION.SDK_INT < 16) {
            for (ViewTreeObserver.OnGlobalLayoutListener listener : globalLayoutListeners) {
                viewTreeObserver.removeGlobalOnLayoutListener(listener);
            }
        } else {
            for (ViewTreeObserver.OnGlobalLayoutListener listener : globalLayoutListeners) {
                viewTreeObserver.removeOnGlobalLayoutListener(listener);
            }
        }

        if (thumbFrames != null) {
            thumbFrames.clear();
        }

        scrollListeners.clear();
        globalLayoutListeners.clear();

        linearLayout.removeAllViews();

        final int numOfInRow = getMaxThumbsCountInRow();

        float displayHeight = getResources().getDisplayMetrics().heightPixels;

        int preBuffer = (int) displayHeight; // 画面外上下部分の読み込みためのバッファ
        int postBuffer = (int) displayHeight;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On a 1080 × 1920 screen this gives Rect(0, -1920, 1080, 3840): the visible screen plus
        // one screen height above and one below.
        thumbnailLoadingArea = new Rect(0, -preBuffer, metrics.widthPixels, metrics.heightPixels + postBuffer);

        // Date groups are laid out in the map's key iteration order.
        for (String date : thumbList.keySet()) {
            List<Photo> dailyThumbs = thumbList.get(date);

            // 日付表示を追加
            TextView textView = new TextView(this);
            textView.setBackgroundResource(R.color.capture_date_bg);
            textView.setTextColor(getResources().getColor(R.color.capture_date_text));
            textView.setText(date);
            int paddingH = (int) getResources().getDimension(R.dimen.capture_date_padding_horizontal);
            int paddingV = (int) getResources().getDimension(R.dimen.capture_date_padding_vertical);
            textView.setPadding(paddingH, paddingV, paddingH, paddingV);
            linearLayout.addView(textView);

            LinearLayout thumbRow = null;
            final int size = dailyThumbs.size();
            List<PhotoAndView> thumbsInRow = new ArrayList<>();

            // Counting from 1 lets i % numOfInRow find row boundaries. With 4 per row, i = 1, 5, 9
            // give a remainder of 1 and start rows, and i = 4, 8 give 0 and end them.
            for (int i = 1; i <= size; i++) {
                final Photo photo = dailyThumbs.get(i - 1);

                int rem = i % numOfInRow;
                final boolean firstThumb = (rem == 1);
                final boolean lastThumb = (rem == 0);

                if (firstThumb) {
                    // A row counts as the last line when fewer than numOfInRow items follow its
                    // first one. With 10 items and 4 per row, the row starting at 9 has 9 > 6 and
                    // gets true; the row starting at 5 has 5 ≤ 6 and gets false.
                    if (i <= (size - numOfInRow)) {
                        thumbRow = makeThumbRow(false);
                    } else {
                        // 最後のLine
                        thumbRow = makeThumbRow(true);
                    }
                }

                final ThumbnailFrameLayout thumbFrame;
                thumbFrame = makeThumbFrame(thumbRow, photo, firstThumb, lastThumb);
                thumbFrames.add(thumbFrame);

                SquareImageView rowHeadView = (SquareImageView) thumbFrame.findViewById(R.id.circle_thumb);

                Drawable thumbDrawable = photo.getThumb();
                // A Photo that already carries a drawable is shown at once, marked LOADED and
                // tagged, so loadThumb never fetches or clears it.
                if (thumbDrawable != null) {
                    rowHeadView.setImageDrawable(thumbDrawable);
                    rowHeadView.setThumbStatus(SquareImageView.ThumbStatus.LOADED);
                    rowHeadView.setTag(DONT_REMOVE_THUMBNAL_IMAGE);
                }

                final CircleProgressBar circleProgress = (CircleProgressBar) thumbFrame.findViewById(R.id.circle_progress_bar);

                // The Photo keeps its progress bar, so TransferImageTask can find the bar of each
                // item it transfers.
                photo.setCircleProgressBar(circleProgress);

                final ImageView check = (ImageView) thumbFrame
                        .findViewById(R.id.check_mark);

                rowHeadView.setClickable(true);
                setOnThumbClickListener(rowHeadView, photo, circleProgress, check, thumbFrame);
                rowHeadView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press enters selection mode with this item selected, unless
                        // selection or a transfer is already under way. In that case it returns
                        // false and taps are left to the click listener.
                        if (selectMode || isTransfer) {
                            return false;
                        }

                        checkedThumbList.add(photo);
                        rowHeadView.setAlpha(THUMB_ALPHA_ON);
                        (thumbFrame.findViewById(R.id.check_area)).setVisibility(View.INVISIBLE);
                        check.setVisibility(View.VISIBLE);
                        changePhaseTo(Phase.SELECTING);
                        updateSelectModeView();
                        return true;
                    }
                });

                thumbRow.addView(thumbFrame);
                thumbsInRow.add(new PhotoAndView(photo, rowHeadView));

                // A row is closed when it is full or when the date group ends, so 10 items at 4
                // per row make rows of 4, 4 and 2. Each closed row gets its own scroll and layout
                // listeners, so every scroll or layout pass rechecks every row.
                if (lastThumb || i == size) {
                    final PhotoAndView[] row = thumbsInRow.toArray(new PhotoAndView[0]);
                    thumbsInRow.clear();

                    ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            loadThumb(row);
                            // On every scroll the scroll view is also given the current content
                            // height.
                            scrollView.setChildViewHeight(linearLayout.getHeight());
                        }

                    };
                    viewTreeObserver.addOnScrollChangedListener(scrollListener);
                    scrollListeners.add(scrollListener);

                    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            loadThumb(row);
                        }
                    };
                    viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
                    globalLayoutListeners.add(globalLayoutListener);

                    linearLayout.addView(thumbRow);
                }
            }
        }
    }

    /**
     * Checks a row against the loading band using only its first view's on-screen position. A y of
     * 0 is taken to mean the row is not yet placed, and nothing is done.
     */
    private void loadThumb(PhotoAndView[] row) {
        SquareImageView rowHeadView = row[0].getView();

        int[] position = new int[2]; // New yposition here.
        rowHeadView.getLocationOnScreen(position);
        int yPos = position[1]; // Should be new Y location of the view.

        if (yPos != 0) {
            boolean isVisible = rowHeadView.isOnScreen(thumbnailLoadingArea);
            // Views that are NOT_LOADED are marked LOADING before the task starts, so later scroll
            // events do not queue them again; all of them are loaded together in one LoadThumbTask
            // on the thread pool.
            if (isVisible) {
                List<PhotoAndView> loadingPhotos = new ArrayList<>();
                for (PhotoAndView photoAndView : row) {
                    SquareImageView imageView = photoAndView.getView();
                    SquareImageView.ThumbStatus status = imageView.getThumbStatus();

                    if (status == SquareImageView.ThumbStatus.NOT_LOADED) {
                        loadingPhotos.add(photoAndView);
                        imageView.setThumbStatus(SquareImageView.ThumbStatus.LOADING);
                    }
                }
                try {
                    new LoadThumbTask(loadingPhotos.toArray(new PhotoAndView[0])).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    // 実行を拒否された場合は1秒後に再試行する
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (rowHeadView.isOnScreen(thumbnailLoadingArea)) {
                                try {
                                    new LoadThumbTask(loadingPhotos.toArray(new PhotoAndView[0])).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (RejectedExecutionException e) {
                                    for (PhotoAndView photoAndView : loadingPhotos) {
                                        SquareImageView imageView = photoAndView.getView();
                                        imageView.setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                                    }
                                }
                            } else {
                                for (PhotoAndView photoAndView : loadingPhotos) {
                                    SquareImageView imageView = photoAndView.getView();
                                    imageView.setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                                }
                            }
                        }
                    }, 1000);
                }
            } else {
                // Rows outside the band release their images: views that are LOADED or LOADING are
                // cleared to NOT_LOADED, except views tagged with the constant above.
                for (PhotoAndView photoAndView : row) {
                    SquareImageView imageView = photoAndView.getView();
                    SquareImageView.ThumbStatus status = imageView.getThumbStatus();
                    if (status == SquareImageView.ThumbStatus.LOADED
                            || status == SquareImageView.ThumbStatus.LOADING) {
                        if (imageView.getTag() != DONT_REMOVE_THUMBNAL_IMAGE) {
                            imageView.clearImageDrawable();
                            imageView.setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                        }
                    }
                }
            }
        }
    }


    abstract void makeAnalysticTrackAddInvoker(Context context, String category, String action, String label);

    /**
     * TransferImageTask reads this type for MP4 items only: NO_CONVERT fetches the original, while
     * CONVERT_2K and CONVERT_4K pick conversion formats according to each file's resolution.
     */
    protected static enum TransferType {
        NO_CONVERT,
        CONVERT_4K,
        CONVERT_2K,
    }

    // <! 転送確認ダイアログ ->
    public static class TransferConfirmDialog extends ThetaDialogFragment {

        /**
         * Size in bytes used for the confirmation message. It and the listener are plain fields
         * set by the caller before show().
         */
        private long transferSize;
        private TransferConfirmListener listener = null;

        public TransferConfirmDialog() {
            // Empty constructor required for DialogFragment
        }

        public void setTransferSize(long transferSize) {
            this.transferSize = transferSize;
        }

        public void setListener(TransferConfirmListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // First, we need a builder
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.ThetaDialog));

            // Fills text_transfer_confirm with estimated minutes, rounded up, and the size in MiB,
            // rounded to nearest. For example, 100 MiB gives 3 minutes and 100.
            builder.setMessage(String.format(getString(R.string.text_transfer_confirm),
                    (int) Math.ceil((double) transferSize / (double) WIFI_TRANSFER_RATE_BYTE_PER_MINUTES),
                    Math.round((float) transferSize / MEGABYTE)));

            builder.setPositiveButton(R.string.text_transfer,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.onTransfer();
                            }
                        }
                    });

            builder.setNegativeButton(R.string.stop,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });


            // Get our dialog from the builder
            AlertDialog dialog = builder.create();

            // We're done
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * 変換ダイアログ
     */
    public static class MovieConvertDialog extends ThetaDialogFragment {

        /**
         * Offers a 4k or a 2k conversion before transfer. The size is kept in the arguments. The
         * top/bottom correction starts from the shared preference, which defaults to on. Each
         * action button calls the listener, if one is set, and then dismisses; cancel only
         * dismisses.
         */
        private static final String KEY_TRANSFER_SIZE = "KEY_TRANSFER_SIZE";

        private TransferConfirmListener listener = null;
        private TopBottomCorrection correction = TopBottomCorrection.APPLY;

        public MovieConvertDialog() {
            // Empty constructor required for DialogFragment
        }

        public static MovieConvertDialog newInstance(long transferSize) {

            MovieConvertDialog frag = new MovieConvertDialog();
            Bundle args = new Bundle();
            args.putLong(KEY_TRANSFER_SIZE, transferSize);
            frag.setArguments(args);
            return frag;
        }

        public void setListener(TransferConfirmListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final long transferSize = getArguments().getLong(KEY_TRANSFER_SIZE);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_movie_transform, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.ThetaDialog));

            final AlertDialog dialog = builder.create();
            dialog.setView(layout, 0, 0, 0, 0);

            // The first format argument is fixed at 0, and the second is the size in MiB rounded
            // to nearest.
            String convertConfirmText = String.format(getString(R.string.text_convert_confirm), 0,
                    Math.round((float) transferSize / MEGABYTE));
            TextView convertConfirmView = (TextView) layout.findViewById(R.id.convert_confirm);
            convertConfirmView.setText(convertConfirmText);

            CheckBox topBottomCorrectionCheckbox = (CheckBox) layout.findViewById(R.id.top_bottom_correction_checkbox);

            SharedPreferences pref = getActivity().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

            if (pref.getBoolean("SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION", true)) {
                correction = TopBottomCorrection.APPLY;
            } else {
                correction = TopBottomCorrection.DISAPPLY;
            }

            topBottomCorrectionCheckbox.setChecked(pref.getBoolean("SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION", true));
            topBottomCorrectionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling the checkbox updates the correction passed to the listener and
                    // saves the choice at once, so the next dialog starts from it.
                    if (topBottomCorrectionCheckbox.isChecked()) {
                        correction = TopBottomCorrection.APPLY;
                    } else {
                        correction = TopBottomCorrection.DISAPPLY;
                    }

                    pref.edit().putBoolean("SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION"
                            , topBottomCorrectionCheckbox.isChecked()
                    ).commit();

                }
            });

            layout.findViewById(R.id.movie_notransform_4k).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onConvert(TransferType.CONVERT_4K, correction);
                    }
                    dismiss();
                }
            });

            layout.findViewById(R.id.movie_transform_2k).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onConvert(TransferType.CONVERT_2K, correction);
                    }
                    dismiss();
                }
            });

            layout.findViewById(R.id.movie_transform_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // We're done
            return dialog;
        }
    }

    /**
     * 補正ダイアログ
     */
    public static class CorrectionConvertDialog extends ThetaDialogFragment {

        /**
         * Variant for selections with MOVIE_MIDDLE but no MOVIE_LARGE videos. It offers only
         * CONVERT_2K with the chosen correction, using the same preference and checkbox handling
         * as MovieConvertDialog.
         */
        private static final String KEY_TRANSFER_SIZE = "KEY_TRANSFER_SIZE";

        private TransferConfirmListener listener = null;
        private TopBottomCorrection correction = TopBottomCorrection.APPLY;

        public CorrectionConvertDialog() {
            // Empty constructor required for DialogFragment
        }

        public static CorrectionConvertDialog newInstance(long transferSize) {

            CorrectionConvertDialog frag = new CorrectionConvertDialog();
            Bundle args = new Bundle();
            args.putLong(KEY_TRANSFER_SIZE, transferSize);
            frag.setArguments(args);
            return frag;
        }

        public void setListener(TransferConfirmListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final long transferSize = getArguments().getLong(KEY_TRANSFER_SIZE);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_correction_transform, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.ThetaDialog));

            final AlertDialog dialog = builder.create();
            dialog.setView(layout, 0, 0, 0, 0);

            String convertConfirmText = String.format(getString(R.string.text_correction_convert_confirm), 0,
                    Math.round((float) transferSize / MEGABYTE));
            TextView convertConfirmView = (TextView) layout.findViewById(R.id.correction_convert_confirm);
            convertConfirmView.setText(convertConfirmText);

            CheckBox topBottomCorrectionCheckbox = (CheckBox) layout.findViewById(R.id.top_bottom_correction_checkbox);

            SharedPreferences pref = getActivity().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);

            if (pref.getBoolean("SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION", true)) {
                correction = TopBottomCorrection.APPLY;
            } else {
                correction = TopBottomCorrection.DISAPPLY;
            }

            topBottomCorrectionCheckbox.setChecked(pref.getBoolean("SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION", true));
            topBottomCorrectionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (topBottomCorrectionCheckbox.isChecked()) {
                        correction = TopBottomCorrection.APPLY;
                    } else {
                        correction = TopBottomCorrection.DISAPPLY;
                    }

                    pref.edit().putBoolean("SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION"
                            , topBottomCorrectionCheckbox.isChecked()
                    ).commit();

                }
            });

            layout.findViewById(R.id.correction_transform).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onConvert(TransferType.CONVERT_2K, correction);
                    }
                    dismiss();
                }
            });

            layout.findViewById(R.id.correction_transform_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // We're done
            return dialog;
        }
    }

    /**
     * Callback from the transfer dialogs: onTransfer starts without conversion, and onConvert
     * starts with the chosen conversion type and correction.
     */
    public interface TransferConfirmListener extends EventListener {
        void onTransfer();

        void onConvert(TransferType type, TopBottomCorrection correction);
    }

    /**
     * Starts TransferImageTask for the frames and photos given at construction. startTransfer
     * passes the activity's own checkedThumbList, so clearing it here also clears the activity's
     * selection. onTransfer always uses TopBottomCorrection.APPLY.
     */
    class MultiTransferConfirmDialogListener implements TransferConfirmListener {
        List<Photo> checkedThumbList;
        List<ThumbnailFrameLayout> checkedThumbFrames;

        public MultiTransferConfirmDialogListener(List<ThumbnailFrameLayout> checkedThumbFrames,
                                                  List<Photo> checkedThumbList) {

            this.checkedThumbFrames = checkedThumbFrames;
            this.checkedThumbList = checkedThumbList;
        }

        @Override
        public void onTransfer() {

            invalidateOptionsMenu();
            new TransferImageTask(checkedThumbFrames, TransferType.NO_CONVERT, TopBottomCorrection.APPLY).execute(checkedThumbList.toArray(new Photo[checkedThumbList.size()]));
            checkedThumbList.clear();
        }

        @Override
        public void onConvert(TransferType type, TopBottomCorrection correction) {
            new TransferImageTask(checkedThumbFrames, type, correction).execute(checkedThumbList.toArray(new Photo[checkedThumbList.size()]));
            checkedThumbList.clear();
            invalidateOptionsMenu();
        }
    }


    // <! キャンセルの確認ダイアログ ->
    public static class CancelTransferDialog extends ThetaDialogFragment {

        /**
         * Asks whether to stop the running transfer. Only the positive button changes anything,
         * and only while a transfer is running; every other path just dismisses.
         */
        public CancelTransferDialog() {
            // Empty constructor required for DialogFragment
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // First, we need a builder
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(), R.style.ThetaDialog));

            // Construct a message and give the builder its message
            builder.setMessage(R.string.confirm_cancel_transfer);

            builder.setPositiveButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            Log.d("CancelTransferDialog", "cancel transfer");
                            if (isTransfer) {
                                // Sets the flag that the transfer callbacks check on their next
                                // call, and shows a new waiting spinner in place of any earlier
                                // one until TransferImageTask.onPostExecute dismisses it.
                                isTransferCancel = true;
                                if (cancelWaitingProgress != null) {
                                    cancelWaitingProgress.dismissAllowingStateLoss();
                                    cancelWaitingProgress = null;
                                }

                                cancelWaitingProgress = new SimpleProgressDialogFragment();
                                cancelWaitingProgress.showAllowingStateLoss(getFragmentManager());
                            }
                        }
                    });

            builder.setNegativeButton(R.string.not_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            continueTransfer();
                        }
                    });

            // Get our dialog from the builder
            return builder.create();
        }

        /**
         * Called from TransferImageTask.onPostExecute when the task ends, so the question dialog
         * closes without starting a cancel.
         */
        public void closeDialog() {
            continueTransfer();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            continueTransfer();
            super.onCancel(dialog);
        }

        private void continueTransfer() {
            Log.d("CancelTransferDialog", "continue transfer");
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
    }

    /**
     * Fetches the drawables for one batch of views on a background thread and applies them on the
     * UI thread. The results list runs parallel to the batch: a fetch that fails with IOException
     * or ExifReadException yields null, and that view goes back to NOT_LOADED so a later scroll
     * can retry it.
     */
    private class LoadThumbTask extends AsyncTask<Void, Void, List<Drawable>> {

        private final PhotoAndView[] thumbsInRow;

        public LoadThumbTask(PhotoAndView[] thumbsInRow) {
            this.thumbsInRow = thumbsInRow;
        }

        @Override
        protected List<Drawable> doInBackground(Void... params) {
            ArrayList<Drawable> thumbs = new ArrayList<>();
            for (PhotoAndView photoAndView : thumbsInRow) {
                Drawable thumb = null;
                try {
                    thumb = getThumb(photoAndView.getPhoto());
                } catch (IOException | ExifReadException e) {
                }
                thumbs.add(thumb);
            }

            return thumbs;
        }

        @Override
        protected void onPostExecute(List<Drawable> thumbs) {
            for (int i = 0, max = thumbsInRow.length; i < max; i++) {
                SquareImageView view = thumbsInRow[i].getView();
                Drawable thumb = thumbs.get(i);

                if (thumb != null) {
                    view.setImageDrawable(thumb);
                    view.setThumbStatus(SquareImageView.ThumbStatus.LOADED);
                } else {
                    view.setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                }
            }
        }

    }
}
