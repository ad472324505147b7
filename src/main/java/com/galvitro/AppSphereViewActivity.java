/*
 * Shows one sphere image from the app's photo database and lets the user step to newer or older
 * photos, play a linked movie, delete the photo, or send it to an external editor app. startView
 * launches the activity, or defers the launch until the application is in the foreground. onStart
 * wires the navigation buttons. changeToNewPhoto and changeToOldPhoto rewrite the inherited
 * imageFilePath and file fields and swap the renderer texture. updateViewItems re-checks the
 * current photo whenever focus, configuration, texture or fullscreen mode change. DeleteImageTask
 * removes the record and its files on a worker thread, then moves to a neighbouring photo; the
 * lock object keeps its deletion block from interleaving with updateViewItems' file check.
 */
package com.galvitro;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galvitro.db.DBAdapter;
import com.galvitro.entity.Photo;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.opengl.SightPosition;
import com.galvitro.sphere.ShareStatus;
import com.galvitro.sphere.SplitPattern;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.view.CircleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.sphere.ScreenHelper;
import com.galvitro.view.sphere.ScreenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * No static imports are used, so imageFilePath, file, currentStatus, renderer, dbAdapter,
 * untouchable and the toast and view fields come from SphereViewBaseActivity. Every method here
 * reads and rewrites that shared state in place.
 */
public class AppSphereViewActivity extends SphereViewBaseActivity {

    /**
     * Monitor held both by updateViewItems' existence check and by DeleteImageTask's
     * delete-and-advance block. The UI-thread check therefore sees either the old photo or the
     * next one, never a half-deleted state.
     */
    private final Object lock = new Object();

    /**
     * Returned by getRedirectDestinationAfterLogin so that a login flow comes back to this view.
     */
    public static final String ACTIVITY_PATH = "sphere/appview";

    /**
     * Looked up again on every updateViewItems call, so it always refers to the current layout's
     * view.
     */
    private ImageButton movieButton;
    private ImageButton oldButton;
    private ImageButton newButton;

    // Whether the action bar is displayed; used to offset the movie button position.
    private boolean isDisplayActionBar = false;

    /**
     * Inflates the bottom-menu layout and installs its toolbar as the support action bar.
     * getSupportActionBar is not null here because setSupportActionBar has just been called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_menu_sphereview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // A custom logo view replaces the title text; it only shows because custom display is
        // enabled and the title is disabled.
        actionBar.setCustomView(R.layout.sphereview_logo);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    protected String getRedirectDestinationAfterLogin() {
        return ACTIVITY_PATH;
    }

    /**
     * Runs on every start, so the buttons' enabled state reflects database changes made while the
     * activity was stopped. Each button is enabled only when dbAdapter returns a newer or older
     * neighbour for the current imageFilePath.
     */
    @Override
    public void onStart() {
        super.onStart();
        oldButton = (ImageButton) findViewById(R.id.btn_old);
        newButton = (ImageButton) findViewById(R.id.btn_new);

        oldButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Input is blocked before branching. The Failure branch clears the block at once
                // because it only opens a confirmation dialog, and the dialog decides whether to
                // move.
                untouchable = true;
                // After a failed post, moving away would drop the pending post content, so the
                // user confirms first. After a successful post, the status area is hidden and the
                // status reset to ShowSphere before switching.
                if (currentStatus.equals(ShareStatus.Failure)) {
                    untouchable = false;
                    OldPhotoDialog oldPhotoDialog = new OldPhotoDialog();
                    oldPhotoDialog.show(getFragmentManager(), null);
                } else {
                    if (currentStatus.equals(ShareStatus.Success)) {
                        postStatusArea.setVisibility(View.INVISIBLE);
                        currentStatus = ShareStatus.ShowSphere;
                        changeToOldPhoto();
                    } else {
                        changeToOldPhoto();
                    }
                }
            }
        });
        // A null result means no older photo exists, so the button starts disabled.
        Photo oldPhoto = dbAdapter.selectOldPhoto(imageFilePath);
        if (oldPhoto == null) {
            oldButton.setEnabled(false);
        } else {
            oldButton.setEnabled(true);
        }

        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                untouchable = true;
                if (currentStatus.equals(ShareStatus.Failure)) {
                    untouchable = false;
                    NewPhotoDialog newPhotoDialog = new NewPhotoDialog();
                    newPhotoDialog.show(getFragmentManager(), null);
                } else {
                    if (currentStatus.equals(ShareStatus.Success)) {
                        postStatusArea.setVisibility(View.INVISIBLE);
                        currentStatus = ShareStatus.ShowSphere;
                        changeToNewPhoto();
                    } else {
                        changeToNewPhoto();
                    }
                }
            }
        });
        // Same rule for the newer direction: disabled when selectNewPhoto finds nothing.
        Photo newPhoto = dbAdapter.selectNewPhoto(imageFilePath);
        if (newPhoto == null) {
            newButton.setEnabled(false);
        } else {
            newButton.setEnabled(true);
        }

        movieButton = (ImageButton) findViewById(R.id.btn_movie_transition);
        // Hidden until updateViewItems finds that the current photo is an MP4 record and positions
        // the button.
        movieButton.setVisibility(View.INVISIBLE);

        btnBottomVR = (ImageButton) findViewById(R.id.btn_vr_bottom);
        if (headTrackingManager.hasRequiredSensor()) {
            // The VR view is offered only when the device has the required sensors.
            btnBottomVR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state-loss-tolerant show lets the dialog open even if the click arrives
                    // after state has been saved.
                    new ChangeViewDialog().showAllowingStateLoss(getFragmentManager());
                }
            });
        } else {
            btnBottomVR.setVisibility(View.GONE);
            btnBottomVR = null;
        }

        // Hide the post status area.
        postStatusArea.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        untouchable = false;
        // Returns RESULT_OK under request code 5 and puts the path of the photo last shown into
        // the launch intent. Because the user may have stepped through several photos, the caller
        // learns where they ended.
        setResult(Activity.RESULT_OK, getIntent().putExtra("EXTRA_NAME_LAST_OPENED_IMAGE_FILE_PATH", imageFilePath));
        super.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Update the displaying of movie icon, resolution, etc.
        updateViewItems();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size changes here, so the movie button's vertical centre has to be recomputed.
        updateViewItems();
    }

    /**
     * The menu is rebuilt from scratch each time updateViewItems calls invalidateOptionsMenu.
     * While sharing it has no items. The edit item appears only for JPG records on API 19 and
     * later, and the delete item appears whenever the status is not Sharing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (!currentStatus.equals(ShareStatus.Sharing)) {
            Photo photo = dbAdapter.select(imageFilePath, null, null);
            if(photo != null && "JPG".equals(photo.getObjectFormat())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MenuItem editItem = menu.add(R.string.edit_with_theta_plus);
                    editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {
                            // If the editor package is missing, the store is opened from the
                            // network switcher's success callback. installApp therefore runs only
                            // after the switch to a general network reports success.
                            if (isInstalledApp("com.thetaplus")) {
                                ThetaPlusLauncher();
                            } else {
                                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                                    @Override
                                    public void onSuccess() {
                                        installApp();
                                    }
                                });
                            }
                            // Returning false leaves the event unconsumed, so normal menu handling
                            // continues after the listener.
                            return false;
                        }
                    });
                }
            }

            // Delete goes through DeleteDialog, which may chain a second confirmation when a post
            // has failed.
            MenuItem deleteItem = menu.add(R.string.text_delete);
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    DeleteDialog confirmDialog = new DeleteDialog();
                    confirmDialog.show(getFragmentManager(), null);
                    return false;
                }
            });
        }
        return true;
    }

    private boolean isInstalledApp(String appPackageName) {
        // Linear scan of every installed package, comparing exact package names. An empty list
        // yields false.
        List<PackageInfo> ownAppList = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (int num = 0; num < ownAppList.size(); num++) {
            PackageInfo thisApp = ownAppList.get(num);
            if (thisApp.packageName.equals(appPackageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Show the activity.
     *
     * @param activity The activity.
     * @param imageFileName The file name of the image.
     */
    public static void startView(final Activity activity, final String imageFileName) {
        // When the app is in the background the launch is stored in the static
        // onActivityStartListener, to run once the start event fires. A later call overwrites any
        // pending request, so only the last one is kept.
        if (isApplicationForeground(activity)) {
            startViewSphereViewActivity(activity, imageFileName);
        } else {
            onActivityStartListener = new OnActivityStartListener() {

                @Override
                public void onStartActivity() {
                    startViewSphereViewActivity(activity, imageFileName);
                }
            };
        }
    }

    /**
     * Show the activity. Have to be called after the application state check.
     *
     * @param activity The activity.
     * @param imageFileName The file name of the image.
     */
    private static void startViewSphereViewActivity(final Activity activity, final String imageFileName) {

        Intent intent = new Intent(activity, AppSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("SPHERE_IMAGE_FILENAME", imageFileName);
        // Started for a result so the extras that finish() sets come back to the caller under
        // request code 5.
        activity.startActivityForResult(intent, 5);
        GoogleAnalyticsTracking.track(activity.getApplicationContext(), "uiAction", "view_photo_from_assets", "success");
    }

    /**
     * The buttons are set before the lookup: after a step forward the photo left behind is older,
     * so old is enabled and new is disabled. New is enabled again only if a further newer photo
     * exists. For photos A<B<C viewed at B, moving to C leaves new disabled because C has no newer
     * neighbour.
     */
    private void changeToNewPhoto() {
        newButton.setEnabled(false);
        oldButton.setEnabled(true);
        Photo newPhoto = dbAdapter.selectNewPhoto(imageFilePath);
        if (newPhoto != null) {
            // The path is updated before the existence check, so the failure branches and finish()
            // report the photo that failed to open rather than the one left.
            this.imageFilePath = newPhoto.getImageFilePath();

            // A record whose file is gone marks the intent as photo-deleted, so the caller can
            // refresh its list, and then closes the view.
            if (!FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                fileNotFound.show();
                getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED", true);
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_new", "error with can't read");
                finish();
            } else {
                try {
                    file = newPhoto.getImageFile(getApplicationContext());
                    renderer.changeTexture(file);
                } catch (FileNotFoundException e) {
                    fileNotFound.show();
                    // A file that vanished between the check and the read also has its database
                    // entry cleaned up before closing.
                    FileUtil.deletedFileCleanUp(getApplicationContext(), imageFilePath);
                    getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED", true);
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_new", "error with can't read");
                    finish();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_new", "error with can't read");
                    finish();
                } catch (DataFormatException e) {
                    selectPanoramaPhotoToast.show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_new", "error with wrong aspect");
                    finish();
                }

                Photo moreNewPhoto = dbAdapter.selectNewPhoto(imageFilePath);
                if (moreNewPhoto != null) {
                    newButton.setEnabled(true);
                }

                // The resolution notice applies only to a single texture that was reduced;
                // multi-texture rendering shows full detail.
                if (!renderer.isMultiTexture() && renderer.isTextureReduction()) {
                    resolution.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onTextureCreated(boolean isMultiTexture) {
        // The renderer has just produced a texture, so movie and resolution items can be placed
        // over it.
        super.onTextureCreated(isMultiTexture);
        // Update the displaying of the movie icon and resolution once the texture exists.
        updateViewItems();
    }

    /**
     * Setup the view items.
     * Update the displaying of the movie icon at the center of the screen
     * and the resolution message at the top right corner.
     */
    public void updateViewItems() {
        // The check runs under the lock so it cannot observe DeleteImageTask partway through
        // removing files and switching paths.
        synchronized (lock) {
            if (!FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                fileNotFound.show();
                getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED", true);
                finish();
                return;
            }
        }

        movieButton = (ImageButton) findViewById(R.id.btn_movie_transition);
        ImageButton movieButtonVrL = (ImageButton) findViewById(R.id.btn_movie_transition_vr_left);
        ImageButton movieButtonVrR = (ImageButton) findViewById(R.id.btn_movie_transition_vr_right);
        // Looked up again on each call because imageFilePath changes as the user navigates or
        // deletes.
        Photo photo = dbAdapter.select(imageFilePath, null, null);
        if (photo != null && "MP4".equals(photo.getObjectFormat())) {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point size = new Point();
            disp.getSize(size);
            // Centres the button vertically with integer division: for a 1920-pixel tall display
            // and a 120-pixel button, 960 - 60 = 900. When the action bar is shown, the status bar
            // height is subtracted as well.
            float marginY = size.y / 2 - movieButton.getHeight() / 2;
            if (isDisplayActionBar) marginY -= ScreenUtil.getStatusBarHeight(getResources());
            movieButton.setY(marginY);
            movieButton.setVisibility(View.VISIBLE);

            View.OnClickListener movieStart = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record is read again at click time, because imageFilePath may have
                    // changed since this listener was built.
                    final Photo photo = dbAdapter.select(imageFilePath, null, null);

                    if(!FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                        fileNotFound.show();
                        getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED", true);
                        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_new", "error with can't read");
                        finish();
                    } else {
                        showMovieSphereView(photo.getVideoFileName());
                    }
                }
            };

            movieButton.setOnClickListener(movieStart);

            // In two-pane VR mode each eye gets its own button sharing the same listener, and the
            // centre button is hidden.
            if (renderer.getSplitPattern() == SplitPattern.VRTwoPane) {
                movieButtonVrL.setOnClickListener(movieStart);
                movieButtonVrR.setOnClickListener(movieStart);

                movieButtonVrL.setVisibility(View.VISIBLE);
                movieButtonVrR.setVisibility(View.VISIBLE);
                movieButton.setVisibility(View.GONE);
            } else {
                movieButton.setVisibility(View.VISIBLE);
                movieButtonVrL.setVisibility(View.GONE);
                movieButtonVrR.setVisibility(View.GONE);
            }
            // A movie record hides the resolution notice; it is shown again only by the
            // photo-switching paths.
            resolution.setVisibility(View.INVISIBLE);
        } else {
            movieButton.setVisibility(View.INVISIBLE);
            movieButtonVrL.setVisibility(View.GONE);
            movieButtonVrR.setVisibility(View.GONE);
        }

        // Rebuilds the menu so the edit and delete items match the current photo's format and
        // share status.
        invalidateOptionsMenu();
    }

    /**
     * Show the movie of a sphere view.
     * @param movieFilePath The file path of the movie.
     */
    protected void showMovieSphereView(String movieFilePath) {
        // Input is blocked only around the launch. The current sight position and split pattern
        // are passed on so the movie opens looking the same way and in the same layout.
        untouchable = true;
        SightPosition pos = renderer.getSight();
        SplitPattern initSplitPattern = renderer.getSplitPattern();
        MovieSphereViewActivity.startView(AppSphereViewActivity.this, movieFilePath, pos,
            initSplitPattern);
        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "play_movie_from_photos", "success");
        untouchable = false;
    }

    /**
     * Mirror of changeToNewPhoto: after a step back, new is enabled and old stays enabled only if
     * a further older photo exists. FileNotFoundException is an IOException, so here a vanished
     * file takes the data-corrupt branch.
     */
    private void changeToOldPhoto() {
        oldButton.setEnabled(false);
        newButton.setEnabled(true);
        Photo oldPhoto = dbAdapter.selectOldPhoto(imageFilePath);
        if (oldPhoto != null) {
            imageFilePath = oldPhoto.getImageFilePath();

            if(!FileUtil.checkFileExists(getApplicationContext(), imageFilePath)) {
                fileNotFound.show();
                getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED", true);
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_old", "error with can't read");
                finish();
            } else {
                try {
                    file = oldPhoto.getImageFile(getApplicationContext());
                    renderer.changeTexture(file);
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_old", "error with can't read");
                    finish();
                } catch (DataFormatException e) {
                    selectPanoramaPhotoToast.show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "move_old", "error with wrong aspect");
                    finish();
                }

                Photo moreOldPhoto = dbAdapter.selectOldPhoto(imageFilePath);
                if (moreOldPhoto != null) {
                    oldButton.setEnabled(true);
                }

                // Same single-reduced-texture rule as the newer-photo path.
                if (!renderer.isMultiTexture() && renderer.isTextureReduction()) {
                    resolution.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog on the UI thread. doInBackground removes
     * the record and files and then moves to a neighbour. onPostExecute resets the share status
     * and dismisses the dialog.
     */
    private class DeleteImageTask extends AsyncTask<Void, Void, Void> {
        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();

        @Override
        protected void onPreExecute() {
            cpDialog = new CircleProgressDialogFragment();
            // Display the progress dialog
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            cpDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The worker uses its own adapter instance for all the queries below.
            DBAdapter dbAdapter = new DBAdapter(AppSphereViewActivity.this);
            // Both neighbours are looked up before the record is deleted or its paths cleared,
            // while the current entry still matches imageFilePath.
            Photo photo = dbAdapter.select(imageFilePath, null, null);
            Photo newPhoto = dbAdapter.selectNewPhoto(imageFilePath);
            Photo oldPhoto = dbAdapter.selectOldPhoto(imageFilePath);

            try {
                synchronized (lock) {
                    String appThumbFileName = photo.getAppThumbFileName();
                    String cameraThumbFileName = photo.getCameraThumbFileName();
                    String videoFilePath = photo.getVideoFileName();
                    // A record without a camera thumbnail is removed entirely. Otherwise the row
                    // is kept with its local image, app thumbnail and video columns cleared, so
                    // the camera-side entry survives.
                    if (cameraThumbFileName == null) {
                        dbAdapter.delete(photo);
                    } else {
                        photo.setImageFilePath(null);
                        photo.setAppThumbFileName(null);
                        photo.setVideoFileName(null);
                        dbAdapter.save(photo);
                    }
                    // App thumbnails live in app-private storage, hence Context.deleteFile.
                    if (appThumbFileName != null) {
                        AppSphereViewActivity.this.deleteFile(appThumbFileName);
                    }

                    if (imageFilePath != null) {
                        // When a video is linked, imageFilePath names a private file and the video
                        // path is the external file. Otherwise imageFilePath itself is the
                        // external image.
                        if (videoFilePath != null) {
                            AppSphereViewActivity.this.deleteFile(imageFilePath);
                            FileUtil.deleteExternalImageFile(getApplicationContext(), videoFilePath);
                        } else {
                            FileUtil.deleteExternalImageFile(getApplicationContext(), imageFilePath);
                        }
                    }
                    getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED", true);

                    // The newer neighbour is preferred, then the older one. With neither, the view
                    // closes.
                    if (newPhoto != null) {
                        imageFilePath = newPhoto.getImageFilePath();
                        file = newPhoto.getImageFile(getApplicationContext());
                        renderer.changeTexture(file);

                        Photo moreNewPhoto = dbAdapter.selectNewPhoto(imageFilePath);
                        if (moreNewPhoto == null) {
                            // Button state is changed through runOnUiThread because this code runs
                            // on the AsyncTask worker thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    newButton.setEnabled(false);
                                }
                            });
                        }
                    } else if (oldPhoto != null) {
                        imageFilePath = oldPhoto.getImageFilePath();
                        file = oldPhoto.getImageFile(getApplicationContext());
                        renderer.changeTexture(file);

                        Photo moreOldPhoto = dbAdapter.selectOldPhoto(imageFilePath);
                        if (moreOldPhoto == null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    oldButton.setEnabled(false);
                                }
                            });
                        }
                    } else {
                        finish();
                    }
                }
            } catch (FileNotFoundException e) {
                fileNotFound.show();
                FileUtil.deletedFileCleanUp(getApplicationContext(), imageFilePath);
                getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED", true);
                finish();
            } catch (IOException e) {
                errDataCorruptToast.show();
                finish();
            } catch (DataFormatException e) {
                selectPanoramaPhotoToast.show();
                finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs on the UI thread after the background work, whichever path it took.
            postStatusArea.setVisibility(View.INVISIBLE);
            currentStatus = ShareStatus.ShowSphere;
            cpDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * A new task is created on each call because an AsyncTask instance can execute only once.
     */
    private void deleteImage() {
        GoogleAnalyticsTracking.track(this, "uiAction", "delete", "execution");

        new DeleteImageTask().execute();
    }

    /**
     * Confirmation shown when moving to an older photo while a post has failed. Confirming clears
     * the failure state and post area first, so changeToOldPhoto runs as an ordinary step.
     */
    public static class OldPhotoDialog extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {

            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppSphereViewActivity sphereViewActivity = (AppSphereViewActivity) getActivity();
                    sphereViewActivity.currentStatus = ShareStatus.ShowSphere;
                    // The post-failed flag is cleared together with the status so that no failure
                    // state survives the move.
                    sphereViewActivity.setIsTwitterPostFailed(false);
                    sphereViewActivity.postStatusArea.setVisibility(View.INVISIBLE);
                    sphereViewActivity.changeToOldPhoto();
                }
            };
        }
    }

    /**
     * Counterpart of OldPhotoDialog for the newer direction; it ends in changeToNewPhoto.
     */
    public static class NewPhotoDialog extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {

            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppSphereViewActivity sphereViewActivity = (AppSphereViewActivity) getActivity();
                    sphereViewActivity.currentStatus = ShareStatus.ShowSphere;
                    sphereViewActivity.setIsTwitterPostFailed(false);
                    sphereViewActivity.postStatusArea.setVisibility(View.INVISIBLE);
                    sphereViewActivity.changeToNewPhoto();
                }
            };
        }
    }

    /**
     * A dialog shown before deleting a photo whose post has failed.
     */
    public static class DeleteDialogAfterPostFailed extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppSphereViewActivity sphereViewActivity = (AppSphereViewActivity) getActivity();
                    // The task is started before the status is reset; its onPostExecute sets
                    // ShowSphere again once deletion finishes.
                    sphereViewActivity.deleteImage();
                    sphereViewActivity.currentStatus = ShareStatus.ShowSphere;
                    sphereViewActivity.postStatusArea.setVisibility(View.INVISIBLE);
                }
            };
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing without confirming counts as a cancelled deletion in analytics.
            GoogleAnalyticsTracking.track(getActivity(), "uiAction", "delete", "cancel");
        }
    }

    /**
     * First delete confirmation. When the current post has failed, confirming opens
     * DeleteDialogAfterPostFailed instead of deleting, so the user also accepts losing the post
     * content.
     */
    public static class DeleteDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                    R.style.ThetaDialog));
            builder.setMessage(R.string.single_delete_confirm);
            builder.setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppSphereViewActivity sphereViewActivity = (AppSphereViewActivity) getActivity();
                    if (sphereViewActivity.currentStatus.equals(ShareStatus.Failure)) {
                        DeleteDialogAfterPostFailed deleteDialogAfterPostFailed = new DeleteDialogAfterPostFailed();
                        deleteDialogAfterPostFailed.show(getFragmentManager(), null);
                    } else {
                        sphereViewActivity.deleteImage();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Dialog.cancel reports to the fragment's onCancel, so the cancel button and
                    // back-press record the same analytics event.
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            GoogleAnalyticsTracking.track(getActivity(), "uiAction", "delete", "cancel");
        }
    }

    @Override
    protected void setLightsOutMode(boolean isFullscreen) {
        // isDisplayActionBar is updated before updateViewItems so that the movie button's offset
        // uses the new bar state.
        isDisplayActionBar = !isFullscreen;
        updateViewItems();
        // The resolution view is passed only for a single reduced texture, the same rule the
        // photo-switching paths use; null keeps ScreenHelper from showing it.
        ScreenHelper.setScreenMode(this, currentStatus, postStatusArea, glView,
                (renderer.isMultiTexture() || !renderer.isTextureReduction() ? null : resolution),
                animeFadeout, bottomBar, isFullscreen, headTrackingManager.isStarted());
    }

    @Override
    void makeAnalysticTrackAddInvoker(Context context, String category, String action, String label) {
        // Labels events with a " from app" suffix so they can be told apart from the same actions
        // in other sphere views.
        GoogleAnalyticsTracking.track(context, category, action, label + " from app");
    }

    /**
     * Opens the store listing for the editor package. Any exception, such as there being no store
     * app, falls back to the same listing in a web browser; the fallback launch is not wrapped in
     * its own try.
     */
    private void installApp() {
        // Launches Google play
        Intent intentToLaunchPlayStore = new Intent();
        intentToLaunchPlayStore.setAction(Intent.ACTION_VIEW);
        intentToLaunchPlayStore.setData(Uri.parse("market://details?id=com.thetaplus"));

        try {
            startActivity(intentToLaunchPlayStore);
            GoogleAnalyticsTracking.track(this, "uiAction", "install_thetaplus", "install_by_app");
        } catch (Exception e) {
            // Launches browser
            Intent intentToLaunchBrowser = new Intent();
            intentToLaunchBrowser.setAction(Intent.ACTION_VIEW);
            intentToLaunchBrowser.setData(Uri.parse("http://market.android.com/details?id=com.thetaplus"));
            startActivity(intentToLaunchBrowser);

            GoogleAnalyticsTracking.track(this, "uiAction", "install_thetaplus", "install_by_browser");
        }
    }

    protected void ThetaPlusLauncher() {
        // A null path shows the file-not-found toast instead of launching anything.
        if (imageFilePath != null ) {
            Intent intent = new Intent();
            // Files already under external storage are passed as file URIs directly. Other paths
            // are treated as names in app-private storage and copied out first, because another
            // app cannot read a private file URI.
            if (imageFilePath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFilePath)));
            } else {
                try {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copySampleToExStorage(imageFilePath)));
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_file_not_found), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            intent.setAction(Intent.ACTION_SEND);
            // An explicit component targets the editor's main activity instead of offering a
            // chooser.
            intent.setClassName("com.thetaplus", "com.thetaplus.activity.EditMainActivity");

            startActivity(intent);
            GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "launcher_thetaplus", "success");
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_file_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private File copySampleToExStorage(String sampleFileName) throws IOException {

        // The copy goes to a fixed subfolder of external Pictures under the same file name. An
        // existing copy is reused as is, so repeated edits do not copy again.
        String path = Environment.getExternalStorageDirectory().getPath() + "/Pictures/RICOH THETA/"+sampleFileName;

        File file = new File(path);
        if(!file.exists()) {
            FileChannel srcChannel = null;
            FileChannel dstChannel = null;

            try {
                srcChannel = new FileInputStream(getFileStreamPath(sampleFileName)).getChannel();
                dstChannel = prepareToSavePhoto(path).getChannel();
                // Copies the whole source, from offset 0 to its size, in a single channel
                // transfer. FileUtil.updateExternalMedia then runs for the new path.
                srcChannel.transferTo(0, srcChannel.size(), dstChannel);

                FileUtil.updateExternalMedia(getApplicationContext(), path);
            } catch (IOException e) {
                // A partial copy is removed, and the failure is rethrown as a new IOException that
                // carries no cause.
                if(file.exists()) {
                    file.delete();
                }
                throw new IOException();
            } finally {
                // Both channels are closed whether or not the copy succeeded; an error on close is
                // swallowed so it cannot hide the result.
                try {
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                    if (dstChannel != null) {
                        dstChannel.close();
                    }
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }

        return file;
    }
}
