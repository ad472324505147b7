/*
 * Shows the app's locally kept photos and videos as a grid of thumbnails, three per row, and lets
 * the user open one in a sphere viewer or select several and delete them. Listing runs in
 * GetThumbTask: it reads photo records through DBAdapter, drops those whose image file no longer
 * exists, sorts and splits the rest with base-class helpers, loads up to 200 drawables per list on
 * a worker thread, then builds the rows on the UI thread. A return with request code 5 hands back
 * the last opened path, and the next window focus gain scrolls that thumbnail to the middle and
 * fades an overlay off it. Opening the viewer may first block on a CountDownLatch that
 * onRequestPermissionsResult releases.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.rexif.ExifReadException;
import com.galvitro.lib.rexif.ExifReader;
import com.galvitro.lib.rexif.entity.JpegImageData;
import com.galvitro.service.ThetaService;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.ImageUtility;
import com.galvitro.view.CircleProgressBar;
import com.galvitro.view.CircleProgressDialogFragment;
import com.galvitro.view.OverScrollableScrollView;
import com.galvitro.view.ThumbnailFrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The activity for displaying a screen of gallery picture in application.
 */
public class AppAlbumActivity extends ThumbListBaseActivity {

    /**
     * Thumbnails per row; also used as the row's weight sum, so a frame with weight 1 takes a
     * third of the row width.
     */
    private static final int MAX_THUMBS_IN_ROW = 3;
    /**
     * Length of the overlay fade on the last opened thumbnail, in milliseconds.
     */
    private static final int ANIMATION_TIME = 1000;
    /**
     * The overlay starts almost opaque at 0.9 alpha and ends fully transparent at 0.0.
     */
    private static final float FROM_ALPHA = 0.9f;
    private static final float TO_ALPHA = 0.0f;
    /**
     * Path handed back by the viewer in the result Intent; cleared after the next focus gain, so
     * the scroll and fade happen only once per return.
     */
    private String lastOpenedImageFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_app_album);
        getSystemService(LAYOUT_INFLATER_SERVICE);
        // Set before super.onCreate starts the first listing, which reads it on its own thread.
        selectedTab = 1;
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_app);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the tab index to 1 each time the activity comes back to the front, not only when
        // it is created.
        selectedTab = 1;
    }

    /**
     * Searches the view tree recursively for the thumbnail frame showing the given image file.
     */

    private ThumbnailFrameLayout getThumbnailFrameLayouts(ViewGroup vg, String lastOpenedImageFilePath) {
        // Without a path there is nothing to highlight, so the tree is not walked at all.
        if (lastOpenedImageFilePath == null) {
            return null;
        }

        int col = vg.getChildCount();
        for (int lp = 0; lp < col; lp++) {
            View v = vg.getChildAt(lp);
            if (v instanceof ThumbnailFrameLayout) {
                ThumbnailFrameLayout tfl = (ThumbnailFrameLayout) v;
                // Matches by exact path string, and the first frame found in depth-first order is
                // returned, so a second frame with the same path is never reached.
                final boolean equals = tfl.getImage().getImageFilePath().equals(lastOpenedImageFilePath);
                if (equals) {
                    return tfl;
                }

            }
            // Any ViewGroup child, such as a row LinearLayout, is searched the same way; a
            // non-null result from below ends the whole search at once.
            if (v instanceof ViewGroup) {
                ThumbnailFrameLayout child = getThumbnailFrameLayouts((ViewGroup) v, lastOpenedImageFilePath);
                if (child != null) {
                    return child;
                }
            }
        }

        return  null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5 is handled, and the result code is not checked, so any return with
        // this code reads the path extra and may reload.
        if (requestCode == 5) {
            if (data != null) {
                lastOpenedImageFilePath = data.getStringExtra("EXTRA_NAME_LAST_OPENED_IMAGE_FILE_PATH");
            }

            // Reloads only when not selecting and the list of transferred thumbnails is missing or
            // its size differs from getNumberOfPhotos; e.g. 12 listed against 11 counted calls
            // refresh, while 12 against 12 keeps the current grid and its scroll position.
            if (!selectMode) {
                long numberOfPhotos = getNumberOfPhotos();
                if (thumbsAlreadyTransferred == null || thumbsAlreadyTransferred.size() != (int) numberOfPhotos) {
                    refresh();
                }
            }
        }
    }

    /**
     * Scrolls the album so the row holding the given thumbnail sits in the vertical middle of the
     * scroll view.
     */
    private void slideToCenter(ThumbnailFrameLayout targetThumb) {


        OverScrollableScrollView scrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);

        ViewGroup parent = (ViewGroup) targetThumb.getParent();
        int top = parent.getTop();
        int thumbRowHeight = parent.getHeight();

        int scrollViewHeight = scrollView.getHeight();

        // Row top minus half the viewport plus half the row: a row at top 1200 and 300 high in a
        // 1000 high view gives 1200 - 500 + 150 = 850, which puts the row's middle at the view's
        // middle.
        int dy = top - scrollViewHeight / 2 + thumbRowHeight / 2;
        scrollView.scrollTo(0, dy);
    }

    /**
     * Despite its name, fades an overlay out: the dummy view is made visible at 0.9 alpha and
     * animated to 0 over one second, so the thumbnail seems to emerge from behind it.
     */
    private void fadeInThumbnail(ThumbnailFrameLayout thumb) {
        View dummy = thumb.findViewById(R.id.dummy_for_animation);
        dummy.setVisibility(View.VISIBLE);

        AlphaAnimation fadeOut = new AlphaAnimation(FROM_ALPHA, TO_ALPHA);
        fadeOut.setDuration(ANIMATION_TIME);
        // fillAfter keeps the final transparent state; without it the overlay, still VISIBLE,
        // would snap back to almost opaque when the animation ends.
        fadeOut.setFillAfter(true);
        dummy.startAnimation(fadeOut);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Done on focus gain rather than in onActivityResult, which runs before the activity
        // resumes and before its window has focus.
        if (hasFocus) {
            LinearLayout thumb_linear_layout = (LinearLayout) findViewById(R.id.thumb_linear_layout);
            ThumbnailFrameLayout thumb = getThumbnailFrameLayouts(thumb_linear_layout, lastOpenedImageFilePath);
            if (thumb != null) {
                slideToCenter(thumb);
                fadeInThumbnail(thumb);
            }
            // Cleared whether or not a frame was found, so later focus changes, such as after a
            // dialog closes, do not scroll or fade again.
            lastOpenedImageFilePath = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stops ThetaService when the back key is released, then still passes the event on so the
        // normal back handling runs.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent(this, ThetaService.class);
            stopService(intent);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_app);
        // The menu is chosen from selectMode; changePhaseTo calls invalidateOptionsMenu, so this
        // runs again after every phase switch.
        if (selectMode) {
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


                    // Both counts are taken when an item is clicked, not when the menu was built,
                    // so they reflect the checks made since.
                    int totalThumbCount = getTotalThumbs();
                    int checkedThumbCount = checkedThumbList.size();

                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            // Deletion goes through the DeleteDialog confirmation and nothing
                            // happens when no thumbnail is checked.
                            if (checkedThumbCount > 0) {
                                DeleteDialog confirmDialog = new DeleteDialog();
                                confirmDialog.show(getFragmentManager(), null);
                            }
                            break;
                        case R.id.menu_select_all:
                            // Acts as a toggle: with fewer checked than the total it checks every
                            // loaded thumbnail, otherwise it unchecks all; e.g. 4 of 9 checked
                            // becomes 9, and 9 of 9 becomes 0.
                            if (checkedThumbCount < totalThumbCount) {
                                checkedThumbList.clear();
                                checkedThumbList.addAll(getLoadedThumbList());
                                setAllCheckMark();
                                // Check marks and the empty check areas are swapped together in
                                // both branches, so the two indicators change in step.
                                clearAllCheckMarkArea();
                            } else {
                                checkedThumbList.clear();
                                clearAllCheckMark();
                                setAllCheckMarkArea();
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        } else {
            // Browsing mode
            toolbar.inflateMenu(R.menu.menu_app_album);
            // Browsing shows no navigation icon; setting null removes the close icon put there
            // while selecting.
            toolbar.setNavigationIcon(null);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_timeline:
                            // Opens the timeline, records in preferences that it was the view
                            // shown last, then finishes this activity so back does not lead here.
                            TimelineAlbumActivity.startView(AppAlbumActivity.this);
                            SharedPreferences pref = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor e = pref.edit();
                            e.putBoolean("SHARED_PREFERENCE_KEY_HAS_SHOWN_TIMELINE_LAST_TIME", true);
                            // commit writes the preference synchronously, before finish runs.
                            e.commit();
                            AppAlbumActivity.this.finish();
                            break;
                        case R.id.menu_more_select:
                            changePhaseTo(Phase.SELECTING);
                            break;
                        case R.id.menu_more_gallery:
                            new SelectFileTypeDialog().showAllowingStateLoss(getFragmentManager());
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    void changePhaseTo(Phase phase) {
        ImageView floatingShootingButton = (ImageView) findViewById(R.id.imageView_floating_shooting_button);
        // SELECTING hides the tab bar and floating shooting button, turns off pull to refresh and
        // shows the empty check areas; BROWSING reverses each of these and also empties
        // checkedThumbList.
        switch (phase) {
            case SELECTING:
                selectMode = true;
                tab.setVisibility(View.GONE);
                overScrollableView.setRefreshEnable(false);
                floatingShootingButton.setVisibility(View.GONE);
                setAllCheckMarkArea();
                setTitle(R.string.select_item);
                invalidateOptionsMenu();
                break;
            case BROWSING:
            // Any phase other than SELECTING is handled as browsing.
            default:
                tab.setVisibility(View.VISIBLE);
                selectMode = false;
                overScrollableView.setRefreshEnable(true);
                checkedThumbList.clear();
                clearAllCheckMark();
                floatingShootingButton.setVisibility(View.VISIBLE);
                clearAllCheckMarkArea();
                setTitle(activityTitle);
                invalidateOptionsMenu();
                break;
        }
    }

    /**
     * Starts the album at once when the app is in the foreground; otherwise it starts nothing now
     * and stores a listener in the static onActivityStartListener field, overwriting any listener
     * already there.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewAppAlbum(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewAppAlbum(activity);
                }
            };
        }
    }

    /**
     * Launch AppAlbumActivity.
     *
     * @param activity the activity to launch from
     */
    private static void startViewAppAlbum(Activity activity) {
        Intent intent = new Intent(activity, AppAlbumActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings an existing instance to the front and removes
        // activities above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }


    /**
     * Method for refreshing list of images.
     */


    @Override
    protected void refresh() {
        // A new GetThumbTask is made on each call, since an AsyncTask instance can be executed
        // only once.
        new GetThumbTask().execute();
    }


    @Override
    protected void showSphereView(Photo thumb, View view, CircleProgressBar progressBar, ThumbnailFrameLayout thumbnailFrameLayout) {
        // The flag set here is cleared in StartAppSphereTask.onPostExecute; the view, progress bar
        // and frame arguments are not used.
        untouchable = true;
        new StartAppSphereTask(thumb).execute();
    }

    @Override
    protected void deleteObject(Photo object) throws IOException {
        makeAnalysticTrackAddInvoker(AppAlbumActivity.this, "uiAction", "delete", "execution");
        // All names are read before the record is changed, since the else branch below nulls these
        // fields on the same object.
        String imageFilePath = object.getImageFilePath();
        String appThumbFileName = object.getAppThumbFileName();
        String cameraThumbFileName = object.getCameraThumbFileName();
        String videoFilePath = object.getVideoFileName();
        DBAdapter db = new DBAdapter(this);
        // A record without a camera thumbnail is deleted outright; one that has a camera thumbnail
        // is kept, with its local image, preview and video fields nulled and saved back.
        if (cameraThumbFileName == null) {
            db.delete(object);
        } else {
            object.setImageFilePath(null);
            object.setAppThumbFileName(null);
            object.setVideoFileName(null);
            db.save(object);
        }

        // The preview is a file in app private storage, so it is removed by name with
        // Context.deleteFile.
        if (appThumbFileName != null) {
            deleteFile(appThumbFileName);
        }

        if (imageFilePath != null) {
            // Only one external file is removed either way: the video when there is a video path,
            // otherwise the image itself.
            if (videoFilePath != null) {
                // キャッシュ用のファイルを削除
                deleteFile(imageFilePath);

                // 実際のファイルを削除
                FileUtil.deleteExternalImageFile(getApplicationContext(), videoFilePath);
            } else {
                // 実際のファイルを削除
                FileUtil.deleteExternalImageFile(getApplicationContext(), imageFilePath);
            }
        }
    }

    @Override
    protected int getMaxThumbsCountInRow() {
        return MAX_THUMBS_IN_ROW;
    }

    @Override
    protected LinearLayout makeThumbRow(boolean isLastRowInFiles) {
        LinearLayout thumbsRow = new LinearLayout(AppAlbumActivity.this);
        // Bottom padding spaces rows apart; the last row gets none, so no gap trails the grid.
        if (!isLastRowInFiles) {
            int padding = (int) getResources().getDimension(R.dimen.app_thumb_margin);
            thumbsRow.setPadding(0, 0, 0, padding);
        }
        // With the weight sum fixed at MAX_THUMBS_IN_ROW, a weight 1 frame keeps a third of the
        // width even in a short last row.
        thumbsRow.setWeightSum(MAX_THUMBS_IN_ROW);
        return thumbsRow;
    }

    @Override
    protected ThumbnailFrameLayout makeThumbFrame(LinearLayout thumbsRow, Photo thumb, boolean isRowBeginning, boolean isRowEnd) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        ThumbnailFrameLayout thumbFrame;
        String appThumbFileName = thumb.getAppThumbFileName();
        String cameraThumbFileName = thumb.getCameraThumbFileName();
        if (appThumbFileName == null || appThumbFileName.equals(cameraThumbFileName)) {
            // appThumbFileNameがnullかcameraThumbFileNameと同じの場合は、THETAから取得したサムネイル
            thumbFrame = (ThumbnailFrameLayout) inflater.inflate(R.layout.app_circle_thumb, thumbsRow, false);
        } else {
            // appThumbFileNameとしてプレビュー用ファイルが保存されている場合は、アプリ独自のサムネイルでリトルプラネットで生成したもの
            thumbFrame = (ThumbnailFrameLayout) inflater.inflate(R.layout.little_planet_thumb, thumbsRow, false);
        }
        // The photo is attached to the frame so that getThumbnailFrameLayouts can later match it
        // by image path.
        thumbFrame.setImage(thumb);

        // Only a frame that is neither first nor last in its row gets side margins and weight 1;
        // with three per row that is the middle one, while the outer frames keep their inflated
        // layout params.
        if (!isRowBeginning && !isRowEnd) {
            int padding = (int) getResources().getDimension(R.dimen.app_thumb_margin);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            param.setMargins(padding, 0, padding, 0);
            thumbFrame.setLayoutParams(param);
        }

        // 動画レイヤ
        if (thumb.getObjectFormat().equals("MP4")) {
            LinearLayout videoThumbLayout = (LinearLayout) thumbFrame.findViewById(R.id.video_thumb_app_album);
            // When the inflated layout has no video overlay the duration is simply not shown.
            if (videoThumbLayout != null) {
                TextView textView = (TextView) thumbFrame.findViewById(R.id.record_time);
                int recordedTimeSeconds = thumb.getVideoPlayTime();
                // Seconds are split into minutes and remainder: 125 s gives 2 and 5, shown as
                // 02:05; minutes are not capped, so 3725 s shows 62:05.
                int recordedTimeMinutes = recordedTimeSeconds / 60;
                recordedTimeSeconds = recordedTimeSeconds % 60;
                String recordedTime = String.format(Locale.getDefault(), "%02d:%02d", recordedTimeMinutes, recordedTimeSeconds);
                textView.setText(recordedTime);
                videoThumbLayout.setVisibility(View.VISIBLE);
            }
        }

        return thumbFrame;
    }

    @Override
    protected GetImageCommandResult saveThumb(Photo thumbKey) throws IOException, ExifReadException {
        // Nothing is fetched here; every record counts as saved, so in GetThumbTask only the file
        // existence check and exceptions drop records.
        return GetImageCommandResult.SUCCESS;
    }

    @Override
    protected Drawable getThumb(Photo thumb) throws IOException, ExifReadException {
        Drawable drawable;
        try {
            // A stored preview name takes precedence; it names a file in app private storage that
            // is decoded as it is.
            if (thumb.getAppThumbFileName() != null) {// Get linear thumb used for preview
                // Make drawable from thumb file.
                File targetFile = getFileStreamPath(thumb.getAppThumbFileName());
                // createFromPath returns null when the file cannot be decoded, and that null is
                // returned as the thumbnail.
                drawable = Drawable.createFromPath(targetFile.getAbsolutePath());
            } else {
                // Otherwise a circular thumbnail is cut from the JPEG thumbnail embedded in the
                // full image's EXIF data.
                File tempOriginalFile = thumb.getImageFile(getApplicationContext());

                // Get Circle thumb
                ExifReader exifReader = new ExifReader(tempOriginalFile);
                JpegImageData jpegImageData = exifReader.getThumbnail();
                // An image with no embedded thumbnail raises ExifReadException, which
                // setThumbToRecentPhotos ignores, leaving that photo without a drawable.
                if (jpegImageData == null) {
                    throw new ExifReadException("thumbnail is not found.");
                }
                Bitmap bmp = ImageUtility.createCircleThumb(exifReader.getThumbnail().getData());

                // Make drawable from thumb bitmap.
                drawable = new BitmapDrawable(getResources(), bmp);
            }
        } catch (IOException e) {
            throw e;
        } catch (ExifReadException e) {
            throw e;
        }
        return drawable;
    }

    @Override
    protected int getGettingThumbMaxProgress(int size) {
        // The bar's maximum is capped at twice 200, since setThumbToRecentPhotos applies a limit
        // of 200 to each of the two lists.
        return Math.min(size, 200 * 2);
    }

    @Override
    void makeAnalysticTrackAddInvoker(Context mContext, String event, String uiAction, String label) {
        // Appends a fixed source suffix to every label before tracking, so "execution" is sent as
        // "execution from gallapp_album_listery".
        label += " from gallapp_album_listery";
        GoogleAnalyticsTracking.track(mContext, event, uiAction, label);
    }

    @Override
    protected void clearObject(Photo thumb) throws IOException, ThetaException, ThetaIOException {
        // Clearing a record here goes through the same path as a user delete, analytics event
        // included.
        deleteObject(thumb);
    }

    /**
     * Task for refreshing list of images in asynchronous.
     */
    protected class GetThumbTask extends AsyncTask<Void, Integer, Map<String, List<Photo>>> {
        /**
         * Replaced in onPreExecute, so each run shows and dismisses its own dialog.
         */
        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();

        @Override
        protected void onPreExecute() {
            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            // Made non-cancelable so the dialog stays up until onPostExecute dismisses it.
            cpDialog.setCancelable(false);

            ViewGroup thumbLinearLayout = (ViewGroup) findViewById(R.id.thumb_linear_layout);
            // Old rows are removed and both lists replaced on the UI thread before the background
            // step, which reads them after categorizeThumbList.
            thumbLinearLayout.removeAllViews();

            thumbsNotTransferred = new ArrayList<>();
            thumbsAlreadyTransferred = new ArrayList<>();
        }

        @Override
        protected Map<String, List<Photo>> doInBackground(Void... args) {

            try {
                int progress = 0;
                List<Photo> thumbKeys = getThumbnailKey();
                // The maximum is set from the worker thread before any progress is published and
                // is capped at 400.
                cpDialog.setMaxProgress(getGettingThumbMaxProgress(thumbKeys.size()));

                List<Photo> ignoredThumbList = new ArrayList<>();
                // Records are checked one by one; an exception marks only that record as ignored,
                // so one bad file does not stop the listing.
                for (Photo thumbKey : thumbKeys) {
                    try {
                        GetImageCommandResult result = saveThumb(thumbKey);
                        if (result != GetImageCommandResult.SUCCESS) {
                            ignoredThumbList.add(thumbKey);
                        }
                        String imageFilePath = thumbKey.getImageFilePath();
                        // A record whose image file no longer exists is passed to clearObject,
                        // which deletes or nulls its database row, and is left out of the list.
                        if (imageFilePath != null && !FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                            clearObject(thumbKey);
                            ignoredThumbList.add(thumbKey);
                        }
                    } catch (IOException e) {
                        ignoredThumbList.add(thumbKey);
                    } catch (ExifReadException e) {
                        ignoredThumbList.add(thumbKey);
                    }
                }
                thumbKeys.removeAll(ignoredThumbList);
                // Sorting uses the natural order of Photo.
                Collections.sort(thumbKeys);

                categorizeThumbList(thumbKeys);
                // Progress carries over between the two lists: with 250 not transferred and 100
                // transferred the maximum is 350, the first call counts 1 to 200 and the second
                // 201 to 300.
                progress = setThumbToRecentPhotos(thumbsNotTransferred, progress);
                setThumbToRecentPhotos(thumbsAlreadyTransferred, progress);
            } catch (ThetaException e) {
                closeIllegalConnection();
                return null;
            } catch (ThetaIOException e) {
                failMessageToast.show();
                closeIllegalConnection();
                finish();
            }
            // The section map is built from getLoadedThumbList rather than from the local
            // thumbKeys list.
            return groupThumbsByCaptureDate(getLoadedThumbList());

        }

        /**
         * Loads drawables for at most the first 200 photos of a list; later ones are skipped.
         * Progress is published before each load, so a failed load still advances the bar.
         */
        private int setThumbToRecentPhotos(List<Photo> thumbs, int progress) {
            int i = 0;
            for (Photo t : thumbs) {
                if (i < 200) {
                    try {
                        publishProgress(++progress);
                        t.setThumb(getThumb(t));
                    } catch (ExifReadException e) {
                    } catch (IOException e) {
                    }
                } else {
                    break;
                }
                i++;
            }
            return progress;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the most recent count published by doInBackground.
            cpDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Map<String, List<Photo>> thumbsInSections) {
            // A null map means the listing failed; the activity closes instead of showing an empty
            // grid.
            if (thumbsInSections == null) {
                AppAlbumActivity.this.failedToConnectToast.show();
                AppAlbumActivity.this.finish();
            } else {
                makeThumbListView(thumbsInSections);
                // The menu is rebuilt once the new grid is in place.
                invalidateOptionsMenu();
            }
            // dismissAllowingStateLoss lets the dialog close even after the activity's state has
            // been saved.
            cpDialog.dismissAllowingStateLoss();
        }

        /**
         * Get photo list.
         *
         * @return images.
         */
        protected List<Photo> getThumbnailKey() {
            // Returns the records given by selectPhotosInApp; the caller removes entries from this
            // list directly.
            DBAdapter db = new DBAdapter(AppAlbumActivity.this);
            return db.selectPhotosInApp();
        }
    }

    /**
     * Task for showing sphere image.
     */
    private class StartAppSphereTask extends AsyncTask<Void, Void, Void> {
        private Photo thumb;

        private StartAppSphereTask(Photo thumb) {
            this.thumb = thumb;
        }

        @TargetApi(23)
        @Override
        protected void onPreExecute() {
            // Asks for write storage permission on the UI thread and creates a one-count latch for
            // doInBackground to wait on; when permission is already held no latch is created and
            // none is awaited.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
        }

        @TargetApi(23)
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Blocks the worker thread until onRequestPermissionsResult counts the latch down,
                // whatever the user chose.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }

                // Checked again after the wait: if granted, the viewer opens with the photo's
                // image path, otherwise the checkPermission message is shown.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    AppSphereViewActivity.startView(AppAlbumActivity.this, thumb.getImageFilePath());
                } else {
                    checkPermission.show();
                }

            } catch (InterruptedException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Touch is allowed again once either the viewer start or the permission message has
            // run.
            untouchable = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Releases the waiting StartAppSphereTask before the base class handles the result; the
        // request code is not checked.
        countDownLatch.countDown();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
