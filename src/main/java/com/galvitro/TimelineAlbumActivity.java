/*
 * Shows the app's spherical photos and videos as a list grouped by capture date. Each row renders
 * its sphere and is driven by touch gestures, and items can be shared or deleted one at a time or
 * in a multi-select mode. On each resume, GetThumbTask reads the photo records, removes records
 * whose files are gone, groups the rest by date, and hands them to makeThumbListView.
 * makeThumbListView builds header, image and padding rows and records every image's list position
 * in timelineMap. The selection map photosToBedeleted is shared by the adapter, the toolbar menu
 * and DeleteImageTask, which deletes records and files in the background and then removes rows and
 * shifts the stored positions. Every touch passes through TimelineGestureDetector, which decides
 * per gesture whether the list scrolls or the touched row's sphere rotates, flings or zooms.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvitro.db.DBAdapter;
import com.galvitro.dualfisheye.MovieCreator;
import com.galvitro.entity.Photo;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.eventlistener.OnTimelineAdapterListener;
import com.galvitro.opengl.TextureViewRenderer;
import com.galvitro.service.ThetaService;
import com.galvitro.sns.ExternalShare;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.ImageUtility;
import com.galvitro.view.CircleProgressDialogFragment;
import com.galvitro.view.HitRectListView;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.TimelineListRow;
import com.galvitro.view.TimelineSphereAdapter;
import com.galvitro.view.TimelineTextureView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Depends on state from AlbumTabBaseActivity, including selectMode, tab, untouchable,
 * countDownLatch, the prepared dialogs and toasts, and groupThumbsByCaptureDate.
 */
public class TimelineAlbumActivity extends AlbumTabBaseActivity {

    /**
     * Used only as an upper bound on the progress dialog's maximum in GetThumbTask; it does not
     * limit how many photos are loaded or listed.
     */
    private static final int RECENT_PHOTOS = 200;
    /**
     * Passed to PostUtil when it is created in onCreate.
     */
    private static final String ACTIVITY_PATH = "sphere/timeline";
    protected String imageFilePath;
    /**
     * Filled from the viewer's result in onActivityResult (request code 5) and read by
     * GetThumbTask, which re-selects that file after a reload that found fewer records than the
     * current list.
     */
    private String lastOpenedImageFilePath;
    private HitRectListView listView;

    // キーが画像ファイル名、値がタイムライン上の位置のマップ ただしPosition自体は画像だけじゃなく日付分もカウントしている
    private Map<String, Integer> timelineMap = new HashMap<>();
    /**
     * The current selection, mapping image file path to list position. This same instance is given
     * to the adapter as its checked map, so code that replaces the map (allItemsSelected) must
     * hand the new instance over again. DeleteImageTask reads the keys to pick what to delete and
     * the values to pick which rows to remove.
     */
    private Map<String, Integer> photosToBedeleted = new HashMap<>();
    /**
     * Created at field initialisation with the activity as context; startShareVideo uses it to
     * look up the record behind a shared file.
     */
    final DBAdapter dbAdapter = new DBAdapter(this);
    /**
     * Created in onCreate; used by the still-image share dialog and by onNewIntent.
     */
    private PostUtil postUtil;
    /**
     * Number of child views the list reports as visible, updated on every scroll; the selection
     * and phase loops walk list children 0 up to this count.
     */
    private int visibleItemCount;
    /**
     * Created in onCreate; dispatchTouchEvent sends every touch to it, so it must exist before the
     * first touch arrives.
     */
    private TimelineGestureDetector timelineGestureDetector = null;
    /**
     * Tracks the direction of the current single-finger drag so TimelineGestureDetector can route
     * move and up events.
     */
    private Scroll scroll;
    /**
     * Renderer of the row last touched down on. It stays null until onDown hits a row, and it is
     * used by the fling, scroll and pinch handlers and passed on in onNewIntent.
     */
    private TextureViewRenderer renderer;

    /**
     * Receives row events from the adapter that makeThumbListView builds; the empty adapter set in
     * onCreate has no listener.
     */
    private OnTimelineAdapterListener timelineButtonListener = new OnTimelineAdapterListener() {
        @Override
        public void onClickScreen(String filePath, int position, boolean isChecked) {
            // In select mode a tap toggles the row's membership, keeping its position so
            // DeleteImageTask can remove the row later. Outside select mode the tap opens the
            // viewer, after the permission check done by StartAppSphereTask.
            if (selectMode) {
                if (isChecked) {
                    photosToBedeleted.put(filePath, position);
                } else {
                    photosToBedeleted.remove(filePath);
                }
                changeSelectCount();
            } else {
                new StartAppSphereTask(filePath).execute();
            }
        }

        @Override
        public void onClickShare(File file, TextureViewRenderer renderer, boolean isVideo) {
            if (isVideo) {
                // Videos go through startShareVideo. Stills open the PostUtil share dialog with
                // the renderer of the row that was tapped.
                startShareVideo(file);
            } else {
                postUtil.new ShareSettingDialog(renderer, file).showAllowingStateLoss(getFragmentManager());
            }
        }

        @Override
        public void onClickDelete(String filePath, int position) {
            // A single-row delete reuses the selection map. discardSelectionIfCancelled makes the
            // dialog clear the whole map on cancel, so the entry added here does not remain.
            photosToBedeleted.put(filePath, position);
            final DeleteDialog confirmDialog = new DeleteDialog();
            confirmDialog.discardSelectionIfCancelled();
            confirmDialog.show(getFragmentManager(), null);
        }

        @Override
        public void onException(int position) {
            // Removes the failing row from the adapter only; timelineMap keeps its entries and
            // positions.
            TimelineListRow deleteSphereItem = (TimelineListRow) listView.getItemAtPosition(position);
            final TimelineSphereAdapter adapter = (TimelineSphereAdapter) listView.getAdapter();
            adapter.remove(deleteSphereItem);
        }
    };

    /**
     * Looks up the record by file name and shares its video file. The checks run in this order:
     * storage permission, then a missing path or file (shows a notice and closes the activity),
     * then free space, then the app chooser. checkSelfPermission needs API 23, hence the
     * annotation.
     */
    @TargetApi(23)
    public void startShareVideo(File file) {
        Photo photo = dbAdapter.select(file.getName(), null, null);
        String filePath = photo.getVideoFileName();
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            checkPermission.show();
        } else if (filePath == null) {
            fileNotFound.show();
            finish();
        } else {
            final File movieFile = new File(filePath);
            if (!movieFile.exists()) {
                fileNotFound.show();
                finish();
            } else if (!MovieCreator.hasFreeSpace(movieFile)) {
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "share_movie_other_app",
                        "error with store full");
                sizeOverToShareConvert.show();
            } else {
                // The chosen component may be null; each branch below passes it on as it is.
                ExternalShare.createChooseDialogFragment(new ExternalShare.OnChooseListener() {
                    @Override
                    public void onChoose(@Nullable final ComponentName component) {
                        SharedPreferences sharedPreferences = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
                        long fileSize = movieFile.length();
                        // 1GBを超える場合はファイルサイズの警告を表示
                        if (fileSize > ALERT_FILE_SIZE
                                && !sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_DO_NOT_SHOW_ALERT_FILE_SIZE_DIALOG", false)) {
                            // The size warning is shown first. Its cancel listener then repeats
                            // the same routing as the branches below: ShareActivity goes through
                            // the second share dialog, and any other component goes straight to
                            // trimming.
                            ExternalShare.createAlertFileSizeDialogFragment(getApplicationContext(),
                                    new ExternalShare.OnCancelListener() {
                                        @Override
                                        public void onCancel(@Nullable DialogInterface dialog) {
                                            if (component != null
                                                    && component.getClassName().equals(ShareActivity.class.getName())) {
                                                if (!ExternalShare.isFacebookEnabled(getApplicationContext())) {
                                                    facebookAppIsInvalid.show();
                                                } else {
                                                    ExternalShare.createFacebookDialogFragment(new ExternalShare.OnChooseListener() {
                                                        @Override
                                                        public void onChoose(@Nullable ComponentName component) {
                                                            TrimMovieActivity.start(TimelineAlbumActivity.this, movieFile, component);
                                                        }
                                                    }).show(getFragmentManager(), "choose_dialog");
                                                }
                                            } else {
                                                TrimMovieActivity.start(TimelineAlbumActivity.this, movieFile, component);
                                            }
                                        }
                                    }).show(getFragmentManager(), "alert_file_size_dialog");
                        } else if (component != null && component.getClassName().equals(ShareActivity.class.getName())) {
                            // When the app's own ShareActivity is chosen, the share-target check
                            // decides between a notice and a second chooser. The component picked
                            // in that second chooser, not ShareActivity, is what reaches
                            // TrimMovieActivity.
                            if (!ExternalShare.isFacebookEnabled(getApplicationContext())) {
                                facebookAppIsInvalid.show();
                            } else {
                                ExternalShare.createFacebookDialogFragment(new ExternalShare.OnChooseListener() {
                                    @Override
                                    public void onChoose(@Nullable ComponentName component) {
                                        TrimMovieActivity.start(TimelineAlbumActivity.this, movieFile, component);
                                    }
                                }).show(getFragmentManager(), "choose_dialog");
                            }
                        } else {
                            // Every other choice, including a null component, starts trimming
                            // directly.
                            TrimMovieActivity.start(TimelineAlbumActivity.this, movieFile, component);
                        }
                    }
                }).show(getFragmentManager(), "choose_dialog");
            }
        }
    }

    /**
     * Opens the viewer only once the write-storage permission is granted. onPreExecute, on the UI
     * thread, creates the latch and requests the permission. doInBackground blocks on that latch
     * until onRequestPermissionsResult counts it down, then checks the permission again.
     */
    private class StartAppSphereTask extends AsyncTask<Void, Void, Void> {

        private String filePath;

        private StartAppSphereTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        @TargetApi(23)
        protected void onPreExecute() {
            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                // Count of one: a single permission answer, whether allow or deny, releases the
                // waiting worker. Request code 3 identifies this request.
                countDownLatch = new CountDownLatch(1);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},3);
            }
        }

        @TargetApi(23)
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
                    // Blocks the worker thread, not the UI thread, while the permission dialog is
                    // open; the latch is only awaited when permission was missing, which is also
                    // when onPreExecute created it.
                    countDownLatch.await();
                }

                // Checked again because the user may have denied the request; only a grant opens
                // the viewer.
                if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    AppSphereViewActivity.startView(TimelineAlbumActivity.this, filePath);
                } else {
                    checkPermission.show();
                }
            }  catch (InterruptedException e) {
                /* NOP */
            }
            return null;
        }
    }

    /**
     * Deletes every selected record and its files on a worker thread, then removes the matching
     * rows on the UI thread. It repeats the record and file steps of deleteObject and also removes
     * each path from timelineMap.
     */
    private class DeleteImageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Uses its own DBAdapter instance instead of the activity's field.
            DBAdapter dbAdapter = new DBAdapter(TimelineAlbumActivity.this);
            // imageFilePath here is the selection key (the loop variable), not the activity's
            // field of the same name.
            for (String imageFilePath : photosToBedeleted.keySet()) {
                Photo photo = dbAdapter.select(imageFilePath, null, null);
                try {
                    // The database and file changes for one record run while holding lock; within
                    // this class no other code takes it.
                    synchronized (lock) {
                        String appThumbFileName = photo.getAppThumbFileName();
                        String cameraThumbFileName = photo.getCameraThumbFileName();
                        String videoFilePath = photo.getVideoFileName();
                        // A record without a camera thumbnail is deleted outright. One with a
                        // camera thumbnail is kept with its image, app thumbnail and video
                        // references cleared, so the camera-side entry survives.
                        if (cameraThumbFileName == null) {
                            dbAdapter.delete(photo);
                        } else {
                            photo.setImageFilePath(null);
                            photo.setAppThumbFileName(null);
                            photo.setVideoFileName(null);
                            dbAdapter.save(photo);
                        }
                        if (appThumbFileName != null) {
                            deleteFile(appThumbFileName);
                        }
                        if (imageFilePath != null) {
                            // When a video exists, the image path names a file in app-private
                            // storage, removed with deleteFile, and the video is removed from
                            // external storage. Without a video, the image itself is the external
                            // file.
                            if (videoFilePath != null) {
                                deleteFile(imageFilePath);
                                FileUtil.deleteExternalImageFile(getApplicationContext(), videoFilePath);
                            } else {
                                FileUtil.deleteExternalImageFile(getApplicationContext(), imageFilePath);
                            }
                        }
                        // Dropping the path keeps the select-all totals and the later position
                        // shifts limited to rows that still exist.
                        timelineMap.remove(imageFilePath);
                    }
                } catch (IOException e) {
                    // This runs on the task's worker thread, so the toast is shown from the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            TimelineListRow checkItemUp = null;
            TimelineListRow checkItemDown = null;
            final TimelineSphereAdapter adapter = (TimelineSphereAdapter) listView.getAdapter();
            // 後ろの方を削除しないといけないのでソートし逆順にして、ポジションを取得する
            List<Integer> list = new ArrayList<>(photosToBedeleted.values());
            // Positions are handled from highest to lowest so that removing a row never shifts a
            // position still waiting to be handled. For example, with 3 and 7 selected, 7 goes
            // first; removing 3 first would move the old row 7 up to 6, or to 5 if its date header
            // also went.
            Collections.sort(list);
            Collections.reverse(list);
            for (int deletedPosition : list) {
                int itemCount = adapter.getCount();
                // Skips positions that fall outside the adapter's current count.
                if (itemCount > 0 && deletedPosition >= 0 && itemCount >= deletedPosition) {
                    TimelineListRow deleteSphereItem = adapter.getItem(deletedPosition);
                    int removedRows = 1;
                    // The rows just above and below the deleted one decide whether its date header
                    // must go too.
                    if (itemCount > 1 && deletedPosition > 0) {
                        checkItemUp = adapter.getItem(deletedPosition - 1);
                    }
                    if (itemCount - 1 > deletedPosition) {
                        checkItemDown = adapter.getItem(deletedPosition + 1);
                    }
                    // With no row below, a header directly above means the deleted image was that
                    // date's only entry, so both rows are removed.
                    if (checkItemUp != null && checkItemDown == null) {
                        if (checkItemUp instanceof TimelineListRow.Image) {
                            adapter.remove(deleteSphereItem);
                        } else {
                            // 日付分を一緒に削除.
                            adapter.remove(checkItemUp);
                            adapter.remove(deleteSphereItem);
                            removedRows = 2;
                        }
                    } else if (checkItemUp != null && checkItemDown != null) {
                        // A header above and a non-image below (the next header or the trailing
                        // padding row) means the image was alone under its date. For rows [date A
                        // 0, img 1, date B 2, img 3], deleting 1 removes rows 0 and 1, and
                        // removedRows becomes 2.
                        if (checkItemUp instanceof TimelineListRow.CaptureDate && !(checkItemDown instanceof TimelineListRow.Image)) {
                            // 日付分を一緒に削除.
                            adapter.remove(checkItemUp);
                            adapter.remove(deleteSphereItem);
                            removedRows = 2;
                        } else {
                            adapter.remove(deleteSphereItem);
                        }
                    } else {
                        adapter.remove(deleteSphereItem);
                    }
                    // 削除アイテムより後ろのアイテムのポジションが変わるので、マップを更新する
                    Iterator<Map.Entry<String, Integer>> entries = timelineMap.entrySet().iterator();
                    // Every stored position after the deleted one drops by the number of rows
                    // removed. In the example above, the image at 3 moves to 1. Replacing the
                    // value of an existing key does not change the HashMap's structure, so the
                    // iterator stays valid.
                    while (entries.hasNext()) {
                        Map.Entry<String, Integer> photo = entries.next();
                        Integer position = photo.getValue();
                        if (position > deletedPosition) {
                            position -= removedRows;
                            timelineMap.put(photo.getKey(), position); // map自体を更新ループの中で変更するのは一般的に本来NG
                        }
                    }
                }
            }
            // Returning to browsing also clears the selection through clearAllSelectedItems and
            // rebuilds the toolbar for normal mode.
            changePhaseTo(Phase.BROWSING);
        }
    }

    /**
     * Classifies a single-finger drag as horizontal or vertical once it moves more than a
     * threshold from its start point. The direction then stays fixed until end or the next start.
     */
    private static class Scroll {

        /**
         * STOPPED before any move, AMBIGUOUSLY while the drag is still under the threshold, then
         * HORIZONTAL or VERTICAL.
         */
        private Direction direction = Direction.STOPPED;
        private Point scrollStartPoint;
        private float scrollDirectionThresholdInPixel;

        public enum Direction {STOPPED, AMBIGUOUSLY, HORIZONTAL, VERTICAL}

        private class Point {
            private float x;
            private float y;

            public Point(float x, float y) {
                this.x = x;
                this.y = y;
            }

            public float getX() {
                return x;
            }

            public void setX(float x) {
                this.x = x;
            }

            public float getY() {
                return y;
            }

            public void setY(float y) {
                this.y = y;
            }
        }

        public Scroll(Resources resources) {
            // The threshold is the dimension resource multiplied by screen density. For example, a
            // dimension resolving to 8 pixels on a density-2 screen gives 16.
            this.scrollDirectionThresholdInPixel = resources.getDimension(R.dimen.scroll_direction_threshold) * resources.getDisplayMetrics().density;
        }

        public void start(float scrollStartX, float scrollStartY) {
            this.scrollStartPoint = new Point(scrollStartX, scrollStartY);
            this.direction = Direction.STOPPED;
        }

        /**
         * The first move after start turns STOPPED into AMBIGUOUSLY. The checks below only run in
         * that state, so a direction, once chosen, does not change during the drag.
         */
        public void move(float x, float y) {
            if (this.direction == Direction.STOPPED) {
                this.direction = Direction.AMBIGUOUSLY;
            }

            // The vertical test runs after the horizontal one, so vertical wins when both are
            // exceeded on the same event. With a threshold of 16, starting at (100,100) and moving
            // to (120,130) crosses both and ends VERTICAL.
            if (this.direction == Direction.AMBIGUOUSLY && this.scrollStartPoint != null) {
                if (Math.abs(this.scrollStartPoint.getX() - x) > this.scrollDirectionThresholdInPixel) {
                    this.direction = Direction.HORIZONTAL;
                }

                if (Math.abs(this.scrollStartPoint.getY() - y) > this.scrollDirectionThresholdInPixel) {
                    this.direction = Direction.VERTICAL;
                }
            }
        }

        public void end() {
            this.direction = Direction.STOPPED;
        }

        public Direction getDirection() {
            return this.direction;
        }
    }

    /**
     * Reloads the list when the record count differs from the number of listed images. It shows a
     * non-cancellable progress dialog and sets untouchable while running, and both are reset in
     * onPostExecute and in onCancelled.
     */
    protected class GetThumbTask extends AsyncTask<Void, Integer, Map<String, List<Photo>>> {
        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();
        /**
         * Set only when the list shrank, so onPostExecute scrolls to the last file opened in the
         * viewer.
         */
        String openFilePath = null;

        @Override
        protected void onPreExecute() {
            untouchable = true;
            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            cpDialog.setCancelable(false);

        }

        @Override
        protected Map<String, List<Photo>> doInBackground(Void... params) {
            List<Photo> allPhotos = getThumbnailKey();
            Map<String, List<Photo>> returnPhotoList = null;
            // Only the counts are compared. When they match, the task cancels itself, so
            // onCancelled runs instead of onPostExecute and the existing rows stay.
            if (timelineMap != null && timelineMap.size() == allPhotos.size()) {
                cancel(true);
            } else {
                // More listed images than records means some were removed elsewhere, so the list
                // is reopened at the last viewed file.
                if (timelineMap != null && timelineMap.size() > allPhotos.size()) {
                    openFilePath = lastOpenedImageFilePath;
                }
                // A fresh map, refilled with new positions by makeThumbListView in onPostExecute.
                timelineMap = new HashMap<>();
                cpDialog.setMaxProgress(Math.min(allPhotos.size(), RECENT_PHOTOS));
                int progress = 0;
                final List<Photo> ignoredThumbList = new ArrayList<Photo>();
                for (Photo photo : allPhotos) {
                    try {
                        // 画像ファイルが存在しない場合は該当画像のデータを削除する
                        String imageFilePath = photo.getImageFilePath();
                        // When the record's image file no longer exists, deleteObject removes the
                        // record and the remaining files; the format check below still runs with
                        // the same path.
                        if (imageFilePath != null) {
                            if (!FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                                deleteObject(photo);
                            }
                        }
                        // A failed format check only keeps the photo out of the list; its record
                        // is left in the database.
                        if (!ImageUtility.checkImageFormat(getApplicationContext(), imageFilePath)) {
                            ignoredThumbList.add(photo);
                        }
                    } catch (IOException e) {
                        // An IOException drops the photo from the list and skips its progress
                        // step, so the bar can end below its maximum.
                        ignoredThumbList.add(photo);
                        continue;
                    }
                    publishProgress(++progress);
                }
                allPhotos.removeAll(ignoredThumbList);
                // Sorted by Photo's own ordering before grouping by capture date.
                Collections.sort(allPhotos);
                List<Photo> loadFilesTemp = new ArrayList<Photo>();
                for (Photo photo : allPhotos) {
                    loadFilesTemp.add(photo);
                }

                // Grouped by capture date; makeThumbListView emits one header per key, in the
                // map's key iteration order.
                returnPhotoList = groupThumbsByCaptureDate(loadFilesTemp);
            }
            return returnPhotoList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            cpDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Map<String, List<Photo>> loadFiles) {
            untouchable = false;
            // A null map shows the connection-failure toast and closes the activity.
            if (loadFiles == null) {
                failedToConnectToast.show();
                finish();
            } else {
                makeThumbListView(loadFiles);
                invalidateOptionsMenu();

                // timelineMap was just refilled by makeThumbListView, so the lookup uses the new
                // positions; a file no longer listed falls back to the top.
                if(openFilePath != null){
                    Integer filePos = timelineMap.get(openFilePath);
                    listView.setSelection(filePos != null ? filePos : 0);
                }
            }
            cpDialog.dismissAllowingStateLoss();
        }

        /**
         * Also reached when the counts matched and the task cancelled itself; the progress dialog
         * and the touch block are released here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            untouchable = false;
            cpDialog.dismissAllowingStateLoss();
        }

        /**
         * データの一括取得。
         * 
         * @return 一括取得結果
         */
        private List<Photo> getThumbnailKey() {
            // Uses a fresh DBAdapter for the background read.
            final DBAdapter dbAdapter = new DBAdapter(TimelineAlbumActivity.this);
            List<Photo> returnKeyList = dbAdapter.selectPhotosInApp();
            return returnKeyList;
        }
    }

    // 削除確認ダイアログ
    public static class DeleteDialog extends ThetaDialogFragment {
        /**
         * When this argument is true, cancelling the dialog empties the activity's whole selection
         * map.
         */
        public static final String KEY_DISCARD_SELECTION_IF_CANCELLED = "KEY_DISCARD_SELECTION_IF_CANCELLED";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.delete_confirm);
            builder.setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // 削除処理
                    ((TimelineAlbumActivity) getActivity()).new DeleteImageTask().execute();

                }
            });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // The selection is discarded in onCancel, which back and outside
                            // touches reach too.
                            dialog.cancel();
                        }
                    });

            AlertDialog dialog = builder.create();
            return dialog;
        }

        /**
         * Must be called before the dialog is shown, since fragment arguments are set before the
         * fragment is attached.
         */
        public void discardSelectionIfCancelled() {
            Bundle arguments = new Bundle();
            arguments.putBoolean(KEY_DISCARD_SELECTION_IF_CANCELLED, true);
            setArguments(arguments);
        }

        /**
         * Called when the dialog is canceled. -> intercept superclass method to add google analytics tracking
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // キャンセルするとき、選択状態も解除
            boolean discard = false;
            // Without arguments, as when shown from the select-mode delete menu, a cancel keeps
            // the selection.
            Bundle arguments = getArguments();
            if (arguments != null) {
                discard = arguments.getBoolean(KEY_DISCARD_SELECTION_IF_CANCELLED, false);
            }
            if (discard) {
                ((TimelineAlbumActivity) getActivity()).photosToBedeleted.clear();
            }
            // Every cancel is reported to analytics, whether or not the selection was discarded.
            GoogleAnalyticsTracking.track(getActivity(), "uiAction", "delete", "cancel from album_list");
        }
    }

    /**
     * Held by DeleteImageTask around each record's database and file changes.
     */
    private final Object lock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_timeline_album);
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        super.onCreate(savedInstanceState);
        // toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_timeline));
        // Built before any row is tapped, because the share listener and onNewIntent call into it.
        postUtil = new PostUtil(this, ACTIVITY_PATH, true);
        // make gallery thumbview
        listView = (HitRectListView) findViewById(R.id.sphere_container);
        // Rows may draw into the list's padding area while scrolling.
        listView.setClipToPadding(false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Stores the visible child count that the selection and phase loops walk.
                TimelineAlbumActivity.this.visibleItemCount = visibleItemCount;
            }
        });
        // An empty, listener-less adapter, so the list has an adapter before GetThumbTask builds
        // the real one.
        List<TimelineListRow> timelineRows = new ArrayList<TimelineListRow>();
        TimelineSphereAdapter adapter = new TimelineSphereAdapter(getApplicationContext(), 0, timelineRows);
        listView.setAdapter(adapter);

        // Both must be ready before the first touch, because dispatchTouchEvent relies on them.
        timelineGestureDetector = new TimelineGestureDetector();
        scroll = new Scroll(getResources());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; the task only rebuilds the list when the record count has changed.
        new GetThumbTask().execute();
        // Forwards the resume to the current row adapter.
        if (listView != null
                && listView.getAdapter() != null) {
            ((TimelineSphereAdapter) listView.getAdapter()).onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 returns the last file opened in the viewer. Its position is selected
        // right away and once more after the next layout, since the layout pass can move the list.
        if (requestCode == 5) {
            if (data != null) {
                // Also kept for GetThumbTask, which may rebuild the list after this and needs the
                // path again.
                lastOpenedImageFilePath = data.getStringExtra("EXTRA_NAME_LAST_OPENED_IMAGE_FILE_PATH");
                if (timelineMap != null) {
                    final Integer filePos = timelineMap.get(lastOpenedImageFilePath);
                    ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
                    viewTreeObserver
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // The listener removes itself after one use, so later layouts
                                    // leave the scroll position alone; API levels below 16 only
                                    // have the older method name.
                                    listView.setSelection(filePos != null ? filePos : 0);

                                    if (Build.VERSION.SDK_INT >= 16) {
                                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                    listView.setSelection(filePos != null ? filePos : 0);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Releasing the back key stops ThetaService; the event is still dispatched normally
        // afterwards.
        if ((KeyEvent.KEYCODE_BACK == event.getKeyCode()) && (event.getAction() == KeyEvent.ACTION_UP)) {
            Intent intent = new Intent(this, ThetaService.class);
            stopService(intent);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_timeline);
        // The toolbar's menu, navigation icon and click handlers are rebuilt from selectMode on
        // each menu creation, which changePhaseTo triggers through invalidateOptionsMenu.
        if (selectMode) {
            // 複数選択モード
            toolbar.inflateMenu(R.menu.menu_select_app);
            toolbar.setNavigationIcon(R.drawable.navigation_btn_close_black_normal);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePhaseTo(Phase.BROWSING);
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    DeleteDialog confirmDialog;
                    int totalItems = timelineMap.size();
                    int checkedItems = photosToBedeleted.size();
                    switch (item.getItemId()) {
                        case R.id.menu_select_all:
                            // Select-all toggles: when some listed image is unselected, everything
                            // is selected; when all are selected, the selection is cleared.
                            if (checkedItems < totalItems) {
                                allItemsSelected();
                            } else {
                                clearAllSelectedItems();
                            }
                            break;
                        case R.id.menu_delete:
                            // No dialog when nothing is selected; this dialog has no discard flag,
                            // so cancelling keeps the selection.
                            if (checkedItems > 0) {
                                confirmDialog = new DeleteDialog();
                                confirmDialog.show(getFragmentManager(), null);
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            // The floating shooting button is hidden during selection and shown again in normal
            // mode below.
            findViewById(R.id.imageView_floating_shooting_button).setVisibility(View.GONE);
        } else {
            // 通常モード
            toolbar.inflateMenu(R.menu.menu_timeline_album);
            toolbar.setNavigationIcon(null);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_more_select:
                            changePhaseTo(Phase.SELECTING);
                            break;
                        case R.id.menu_more_gallery:
                            new SelectFileTypeDialog().showAllowingStateLoss(getFragmentManager());
                            break;
                        case R.id.menu_thumbnail:
                            AppAlbumActivity.startView(TimelineAlbumActivity.this);
                            // Switching to the grid album stores false under the
                            // timeline-last-shown key, then finishes this activity.
                            SharedPreferences pref = getSharedPreferences(
                                    "RICOH_THETA",
                                    MODE_PRIVATE);
                            SharedPreferences.Editor e = pref.edit();
                            e.putBoolean("SHARED_PREFERENCE_KEY_HAS_SHOWN_TIMELINE_LAST_TIME", false);
                            e.commit();
                            finish();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            findViewById(R.id.imageView_floating_shooting_button).setVisibility(View.VISIBLE);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Selects every listed image by copying timelineMap into a new selection map and handing that
     * map to the adapter. Only the visible children are updated directly; rows bound later take
     * their state from the adapter's map.
     */
    private void allItemsSelected() {
        photosToBedeleted = new HashMap<>(timelineMap);
        ((TimelineSphereAdapter) listView.getAdapter()).setCheckedThumbMap((HashMap) photosToBedeleted);
        // Loops over the visible child count recorded in onScroll, using it as the number of
        // attached child views.
        for (int i = 0; i < visibleItemCount; i++) {
            listView.getChildAt(i).findViewById(R.id.check_screen).setVisibility(View.VISIBLE);
            ((ImageView) listView.getChildAt(i).findViewById(R.id.check_mark)).setImageResource(R.drawable.select_check_on);
        }
        changeSelectCount();
    }

    private void clearAllSelectedItems() {
        // Cleared in place, so the adapter's map is the same instance and empties as well.
        photosToBedeleted.clear();
        ((TimelineSphereAdapter) listView.getAdapter()).setCheckedThumbMap((HashMap) photosToBedeleted);
        for (int i = 0; i < visibleItemCount; i++) {
            listView.getChildAt(i).findViewById(R.id.check_screen).setVisibility(View.INVISIBLE);
            ((ImageView) listView.getChildAt(i).findViewById(R.id.check_mark)).setImageResource(R.drawable.select_check_black_off);
        }
        changeSelectCount();
    }

    private void changeSelectCount() {
        int totalItems = timelineMap.size();
        int checkedItems = photosToBedeleted.size();

        if (totalItems != 0 && checkedItems != 0) {
            // Shows the number of checked items when something is selected; otherwise shows the
            // plain selection prompt.
            setTitle(String.format(getString(R.string.select_count), checkedItems));
        } else {
            setTitle(R.string.select_item);
        }
    }

    @Override
    void changePhaseTo(Phase phase) {
        invalidateOptionsMenu();
        switch (phase) {
            case BROWSING:
                selectMode = false;
                ((TimelineSphereAdapter) listView.getAdapter()).setSelectMode(selectMode);
                tab.setVisibility(View.VISIBLE);
                // Leaving select mode always drops the selection and resets the title count.
                clearAllSelectedItems();
                setTitle(activityTitle);
                // Visible children are updated directly, skipping any slot that has no view.
                for (int i = 0; i < visibleItemCount; i++) {
                    View adapterView = listView.getChildAt(i);

                    if (adapterView != null) {
                        View infoBar = adapterView.findViewById(R.id.timeline_sphere_infobar);
                        infoBar.setVisibility(View.VISIBLE);

                        ImageView checkMark = (ImageView) adapterView.findViewById(R.id.check_mark);
                        checkMark.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case SELECTING:
                selectMode = true;
                ((TimelineSphereAdapter) listView.getAdapter()).setSelectMode(selectMode);
                tab.setVisibility(View.GONE);
                setTitle(R.string.select_item);
                for (int i = 0; i < visibleItemCount; i++) {
                    View adapterView = listView.getChildAt(i);

                    if (adapterView != null) {
                        View infoBar = adapterView.findViewById(R.id.timeline_sphere_infobar);
                        infoBar.setVisibility(View.INVISIBLE);

                        ImageView checkMark = (ImageView) adapterView.findViewById(R.id.check_mark);
                        checkMark.setImageResource(R.drawable.select_check_black_off);
                        checkMark.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The gesture detector decides per event whether the list also receives it, so the list
        // never sees touches directly.
        return timelineGestureDetector.onTouchEvent(e);
    }

    public static void startView(final Activity activity) {
        // When the app is in the foreground, the timeline opens immediately. Otherwise a listener
        // is stored in onActivityStartListener, and the timeline opens when that listener runs.
        if (isApplicationForeground(activity)) {
            // アプリケーションの起動を行う
            startViewTimelineAlbum(activity);
        } else {
            // アプリケーションの起動をしない
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewTimelineAlbum(activity);
                }
            };
        }
    }

    private static void startViewTimelineAlbum(Activity activity) {
        Intent intent = new Intent(activity, TimelineAlbumActivity.class);
        // With both flags, an existing instance is brought to the front, the activities above it
        // are finished, and the intent arrives in onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Removes one record's data and files with the same rules as DeleteImageTask, but without
     * taking lock and without touching timelineMap. File errors are passed to the caller as
     * IOException.
     */
    protected void deleteObject(Photo photo) throws IOException {
        // invoker trace
        makeAnalysticTrackAddInvoker(this, "uiAction", "delete", "execution");

        String imageFilePath = null;
        String appThumbFileName = null;
        String cameraThumbFileName = null;
        String videoFilePath = null;
        imageFilePath = photo.getImageFilePath();
        appThumbFileName = photo.getAppThumbFileName();
        cameraThumbFileName = photo.getCameraThumbFileName();
        videoFilePath = photo.getVideoFileName();
        DBAdapter dbAdapter = new DBAdapter(this);

        // カメラサムネイルデータがない場合はレコードごと削除する
        if (cameraThumbFileName == null) {
            // The record is kept when a camera thumbnail remains, with only its app-side
            // references cleared.
            dbAdapter.delete(photo);
        } else {
            // DBから画像・アプリサムネイル・動画のデータを消す
            photo.setImageFilePath(null);
            photo.setAppThumbFileName(null);
            photo.setVideoFileName(null);
            dbAdapter.save(photo);
        }
        if (appThumbFileName != null) {
            deleteFile(appThumbFileName);
        }

        // With a video, the image is an app-private file and the video is external; without one,
        // the image itself is the external file.
        if (imageFilePath != null) {
            if (videoFilePath != null) {
                // 内部ストレージの画像ファイルを消す
                deleteFile(imageFilePath);
                // 動画ファイルも削除する
                FileUtil.deleteExternalImageFile(getApplicationContext(), videoFilePath);
            } else {
                // 画像ファイルを消す
                FileUtil.deleteExternalImageFile(getApplicationContext(), imageFilePath);
            }
        }
    }

    void makeAnalysticTrackAddInvoker(Context context, String category, String action,
                                      String label) {
        // invoker trace
        GoogleAnalyticsTracking.track(context, category, action, label + " from gallapp_album_listery");
    }

    /**
     * Turns the date-grouped photos into list rows and records each image's position, counting
     * header rows. For {A:[p1,p2], B:[p3]} the rows are date A 0, p1 1, p2 2, date B 3, p3 4, then
     * padding 5, and timelineMap gets p1→1, p2→2, p3→4. New entries are added to timelineMap
     * without clearing it first.
     */
    protected void makeThumbListView(Map<String, List<Photo>> loadFiles) {
        List<TimelineListRow> timelineRows = new ArrayList<TimelineListRow>();
        int position = 0;
        for (String captureDate : loadFiles.keySet()) {
            List<Photo> dailyThumbs = loadFiles.get(captureDate);
            TimelineListRow.CaptureDate captureDateRow = new TimelineListRow.CaptureDate();
            captureDateRow.setCaptureDate(captureDate);
            timelineRows.add(captureDateRow);
            position++;
            for (Photo thumb : dailyThumbs) {
                TimelineListRow.Image imageRow = new TimelineListRow.Image();
                File imageFile = new File(thumb.getImageFilePath());
                // Relative paths are resolved against the app's private files directory.
                if (!imageFile.isAbsolute()) {
                    imageFile = getFileStreamPath(thumb.getImageFilePath());
                }
                imageRow.setImageFile(imageFile);
                imageRow.setFilePath(thumb.getImageFilePath());
                imageRow.setVideoPlayTime(thumb.getVideoPlayTime());
                imageRow.setObjectFormat(thumb.getObjectFormat());
                imageRow.setVideoFilePath(thumb.getVideoFileName());
                timelineRows.add(imageRow);
                timelineMap.put(thumb.getImageFilePath(), position++);
            }
        }

        final TimelineListRow.Padding paddingForFloatButton = new TimelineListRow.Padding();
        // A padding row is always added after the last image, so in DeleteImageTask the last image
        // has a non-null row below it.
        timelineRows.add(paddingForFloatButton);

        final TimelineSphereAdapter adapter = new TimelineSphereAdapter(getApplicationContext(), 0, timelineRows);
        adapter.setOnTimelineAdapterListener(timelineButtonListener);
        // The adapter shares the selection map instance, so later in-place changes to the
        // selection reach it.
        adapter.setCheckedThumbMap((HashMap) photosToBedeleted);
        listView.setAdapter(adapter);
    }

    /**
     * Routes touches: two-finger gestures go to pinch zoom, and single-finger gestures go to the
     * touched row's sphere, the list, or both, depending on the direction Scroll detects.
     */
    private class TimelineGestureDetector {

        private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            // The finger span at the previous scale event; each event changes the angle by the
            // span difference since then.
            float comparePos = 0;
            private static final int PINCH_ADJAST = 5;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float currentPos = detector.getCurrentSpan();
                // Before any row has been touched there is no renderer to zoom.
                if (renderer == null) {
                    return super.onScale(detector);
                }
                float angle = renderer.getAngle();
                if (comparePos < currentPos) {
                    // The angle moves by the span change divided by PINCH_ADJAST. Spreading
                    // fingers from a span of 200 to 250 lowers the angle by 10; pinching back
                    // raises it by the same amount.
                    angle -= (currentPos - comparePos) / PINCH_ADJAST;
                } else if (comparePos > currentPos) {
                    angle += (comparePos - currentPos) / PINCH_ADJAST;
                }
                renderer.setAngle(angle);
                comparePos = currentPos;
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Resets the baseline so the first scale event of a pinch starts from the current
                // span instead of a stale value.
                comparePos = detector.getCurrentSpan();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                comparePos = 0;
                super.onScaleEnd(detector);
            }
        };

        private GestureDetector.OnGestureListener onSphereGestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Finds the list child under the finger and makes its sphere renderer the target
                // of later flings, scrolls and pinches. Any fling already running on it is
                // stopped.
                int index = listView.getTouchChildIndex((int) e.getX(), (int) e.getY());
                if (index >= 0) {
                    TimelineTextureView view = (TimelineTextureView) listView.getChildAt(index).findViewById(R.id.glTimelineView);
                    renderer = view.getRenderer();
                    if (renderer != null) {
                        renderer.stopFling();
                    }
                }
                // Returns false on every path.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (renderer != null) {
                    // Velocity is scaled down by 600, and the X value is negated; a horizontal
                    // velocity of 1200 gives a fling of -2.
                    renderer.setFlingX(-velocityX / 600.0f);
                    renderer.setFlingY(velocityY / 600.0f);
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (renderer != null) {
                    // The scroll distance is scaled down by 400, and the Y value is negated; a
                    // 40-pixel horizontal step sets 0.1.
                    renderer.setCameraX(distanceX / 400.f);
                    renderer.setCameraY(-distanceY / 400.f);
                }
                return false;
            }
        };

        private GestureDetector sphereGesDetector;
        private ScaleGestureDetector scaleGesDetector;

        public TimelineGestureDetector() {
            sphereGesDetector = new GestureDetector(getApplicationContext(), onSphereGestureListener);
            scaleGesDetector = new ScaleGestureDetector(getApplicationContext(), onScaleGestureListener);
        }

        public boolean onTouchEvent(MotionEvent e) {
            // for multi touch event
            if (e.getPointerCount() > 1) {
                scaleGesDetector.onTouchEvent(e);
                return true;
            } else {
                switch (e.getAction()) {
                    // ACTION_DOWN records the drag start and falls through into default. Down
                    // events therefore reach the sphere detector and then the list's dispatch at
                    // the end of the method.
                    case MotionEvent.ACTION_DOWN:
                        TimelineAlbumActivity.this.scroll.start(e.getX(), e.getY());
                        sphereGesDetector.onTouchEvent(e);
                        // fall through
                    default:
                        sphereGesDetector.onTouchEvent(e);
                        break;
                    // Moves go only to the sphere for a horizontal drag and only to the list for a
                    // vertical one. While the direction is still undecided they are consumed by
                    // neither.
                    case MotionEvent.ACTION_MOVE:
                        TimelineAlbumActivity.this.scroll.move(e.getX(), e.getY());

                        Scroll.Direction direction = TimelineAlbumActivity.this.scroll.getDirection();
                        if (direction == Scroll.Direction.HORIZONTAL) {
                            sphereGesDetector.onTouchEvent(e);
                            return true;
                        } else if (direction == Scroll.Direction.VERTICAL) {
                            return TimelineAlbumActivity.super.dispatchTouchEvent(e);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The direction is read before end() resets it. The list receives the up
                        // event unless the drag was horizontal, so a sideways drag on a sphere
                        // does not finish as a list touch.
                        direction = TimelineAlbumActivity.this.scroll.getDirection();
                        TimelineAlbumActivity.this.scroll.end();

                        sphereGesDetector.onTouchEvent(e);

                        if (direction != Scroll.Direction.HORIZONTAL) {
                            return TimelineAlbumActivity.super.dispatchTouchEvent(e);
                        }
                        return true;
                }
            }

            // Reached by down events and other single-pointer actions, after the default branch
            // has passed them to the sphere detector.
            return TimelineAlbumActivity.super.dispatchTouchEvent(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 許可ボタン・拒否ボタンを押したらここに来る
        countDownLatch.countDown();
        // Releases the worker thread of StartAppSphereTask, whichever answer was given; that task
        // then checks the permission again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this existing instance is passed on with the renderer of the
        // last touched row.
        startPostActivityIfRequired(intent, postUtil, renderer);
    }
}
