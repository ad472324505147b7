/*
 * Plays a spherical movie on an OpenGL ES 2.0 surface, mapping dual-fisheye or equirectangular
 * frames onto a sphere that the user steers by touch or, in VR modes, by head-tracking sensors.
 * Static starters build the launch intent, and onResume then checks the source, reads dual-fisheye
 * parameters and MP4 metadata, and creates the ThetaMoviePlayer, the PrimeRenderer and a
 * MovieController fragment. For movies whose location is still unresolved, onResume also starts a
 * MovieResolver task. The renderer's prepare callback starts playback at stoppedPosition, which
 * onPause records, so a paused movie resumes where it stopped. A shared SightPosition links
 * gestures, the reset button and head tracking to the player, and open failures show an error and
 * finish, usually through finishCleanly.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.galvitro.api.ThetaApiException;
import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.DualfisheyeParametersReader;
import com.galvitro.dualfisheye.MovieConvertBlackList;
import com.galvitro.dualfisheye.MovieCreator;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.eventlistener.OnMovieErrorListener;
import com.galvitro.lib.rexif.Mpeg4BoxReader;
import com.galvitro.lib.rexif.Mpeg4ReadException;
import com.galvitro.lib.rexif.entity.BoxType;
import com.galvitro.lib.rexif.entity.Mp4Box;
import com.galvitro.movie.MovieController;
import com.galvitro.movie.PrimeRenderer;
import com.galvitro.movie.ThetaMoviePlayer;
import com.galvitro.movie.mp4.MP4Reader;
import com.galvitro.opengl.SightPosition;
import com.galvitro.sns.ExternalShare;
import com.galvitro.sphere.HeadTrackingManager;
import com.galvitro.sphere.SplitPattern;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.Logger;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.sphere.ScreenHelper;
import com.galvitro.view.sphere.ScreenUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URL;
import java.util.List;

/**
 * View Activity of Movie for solving dual-fisheye with 3D graphics API.
 * 3D graphics API : OpenGL ES2.0
 */
public class MovieSphereViewActivity extends ThetaBaseActivity implements MovieController.Holder {

    private static final Logger LOG = new Logger(MovieSphereViewActivity.class.getSimpleName());

    /**
     * Intent extra keys that carry the caller's sight position and split pattern when the launcher
     * is AppSphereViewActivity; onCreate and onResume read them back.
     */
    private static final String SPHERE_SIGHT_POSITION_ANGLE = "SPHERE_SIGHT_POSITION_CAMERA_ANGLE";
    private static final String SPHERE_SIGHT_POSITION_PITCH = "SPHERE_SIGHT_POSITION_PITCH";
    private static final String SPHERE_SIGHT_POSITION_YAW = "SPHERE_SIGHT_POSITION_YAW";
    private static final String INIT_SPLIT_PATTERN = "INIT_SPLIT_PATTERN";

    private PrimeRenderer renderer;
    private ThetaMoviePlayer movie;
    private GestureDetector simpleGesDetector;
    private GestureDetector flickGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    private DualfisheyeParameters dualfisheyeParameters;
    private HeadTrackingManager headTrackingManager;
    private MovieController controller;
    private MovieResolver resolver;
    private int displayWidth;
    private int displayHeight;
    private SphereGestureListener flickGestureListener;
    private View.OnClickListener resetSightButtonListener;
    /**
     * Playback position returned by movie.stop() in onPause and passed to controller.play() when
     * the renderer is prepared again; it falls back to 0, restarting from the beginning, when
     * stop() throws.
     */
    private int stoppedPosition = 0;
    private SightPosition.SightPositionListener positionListener;
    /**
     * True only when the launching intent carries the single-view flag, which
     * startViewSphereViewActivity sets only for an AppSphereViewActivity caller.
     */
    private boolean isCallFromApp = false;
    private Uri movieUri = null;
    /**
     * Sight shared by the renderer, the gesture listeners and the reset button; onCreate seeds it
     * from intent extras, otherwise prepareGLView creates a default one.
     */
    private SightPosition mSitePos = null;
    /**
     * Shared by the player, both MovieController instances and the renderer path, so any playback
     * exception ends in an error toast and a release-then-finish.
     */
    private OnMovieErrorListener errorListener = new OnMovieErrorListener() {

        @Override
        public void onException(Exception e) {
            showMovieOpenError(e);
            finishCleanly();
        }
    };
    /**
     * Text of the first AMOD box in the movie file; it stays null when the box is absent or the
     * movie is published, and it decides whether the share menu appears.
     */
    private String captureModel = null;

    /**
     * Opens a gallery movie URI with a result request and records an analytics event; the request
     * code has no handling in this class's onActivityResult.
     */
    public static void startFromGallery(Activity activity, Uri movieUri) {
        Intent intent = new Intent(activity, MovieSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(movieUri);
        activity.startActivityForResult(intent, 3);
        GoogleAnalyticsTracking.track(activity.getApplicationContext(), "uiAction", "play_movie_from_assets", "success");
    }

    /**
     * When the app is in the foreground the viewer starts at once; otherwise the launch is stored
     * in the inherited onActivityStartListener field, to run when that listener is invoked.
     */
    public static void startView(Activity activity, String movieFilePath, SightPosition pos, SplitPattern initSplitPattern) {
        if (isApplicationForeground(activity)) {
            startViewSphereViewActivity(activity, movieFilePath, pos, initSplitPattern);
        }
        else {
            onActivityStartListener = new OnActivityStartListener() {

                @Override
                public void onStartActivity() {
                    startViewSphereViewActivity(activity, movieFilePath, pos, initSplitPattern);
                }
            };
        }
    }

    /**
     * Only an AppSphereViewActivity caller gets the sight and split-pattern extras and a result
     * request, so pos is dereferenced only on that branch. Other callers start the viewer plainly
     * and onCreate leaves mSitePos null.
     */
    private static void startViewSphereViewActivity(Activity activity, String movieFilePath, SightPosition pos, SplitPattern initSplitPattern) {
        Intent intent = new Intent(activity, MovieSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.fromFile(new File(movieFilePath)));
        if (activity instanceof AppSphereViewActivity) {
            intent.putExtra("EXTRA_NAME_OPEN_FROM_SINGLE_VIEW", true);
            intent.putExtra(SPHERE_SIGHT_POSITION_ANGLE, pos.getAngle());
            intent.putExtra(SPHERE_SIGHT_POSITION_PITCH, pos.getPitch());
            intent.putExtra(SPHERE_SIGHT_POSITION_YAW, pos.getYaw());
            intent.putExtra(INIT_SPLIT_PATTERN, initSplitPattern);
            activity.startActivityForResult(intent, 7);
        }
        else {
            activity.startActivity(intent);
        }
    }

    @Override
    @TargetApi(23)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCallFromApp = getIntent().getBooleanExtra("EXTRA_NAME_OPEN_FROM_SINGLE_VIEW", false);
        if (isCallFromApp) {
            mSitePos = new SightPosition();
            // Missing extras fall back to an angle of 120 and yaw and pitch of 0, so a caller that
            // sets the flag but no position still gets a usable sight.
            mSitePos.setAngle(getIntent().getFloatExtra(SPHERE_SIGHT_POSITION_ANGLE, 120));
            mSitePos.setYaw(getIntent().getFloatExtra(SPHERE_SIGHT_POSITION_YAW, 0));
            mSitePos.setPitch(getIntent().getFloatExtra(SPHERE_SIGHT_POSITION_PITCH, 0));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // movieUri is set in onResume, so this check sees the file of the previous resume; a movie
        // deleted while the activity was stopped closes the viewer.
        String fileuri = FileUtil.getMovieFilePath(getApplicationContext(), movieUri);
        if (fileuri == null || !new File(fileuri).exists()) {
            fileNotFound.show();
            finishCleanly();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ScreenHelper.setLogoPosition(this);
    }

    /**
     * Rotation is handled in place: display size and surface layout are recomputed and a fresh
     * controller fragment replaces the old one, instead of rebuilding the GL view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateDisplaySize();
        replaceMovieController();
        ScreenHelper.setLogoPosition(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the trim flow closes the viewer, whatever the result code; other request
        // codes are ignored.
        if (requestCode == TrimMovieActivity.REQUEST_CODE_START) {
            finish();
        }
    }

    /**
     * All setup runs here rather than in onCreate, so the layout, player, renderer and controller
     * are rebuilt on every resume, after onStop has released the previous player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        movieUri = getIntent().getData();
        setContentView(R.layout.activity_movie_sphere_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_sphere));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.sphereview_logo);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Hiding the navigation bar resizes the GL surface to full screen, and any other
        // visibility change toggles the toolbar and controller. The callback relies on
        // headTrackingManager, which is assigned further down this method.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                boolean isFullscreen = (visibility & android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
                if (isFullscreen) {
                    getGLSurfaceView().setLayoutParams(ScreenUtil.getFullscreenLayoutParams(MovieSphereViewActivity.this, headTrackingManager.isStarted()));
                }
                else {
                    toggleUi();
                }
            }
        });

        // Stays false for published movies; for those, MovieResolver sets the renderer's
        // full-range flag once the remote file is known.
        boolean videoFullRange = false;
        // A URI using the app's own scheme or a published-page URI skips every local file check,
        // and with dualfisheyeParameters null it is drawn as equirectangular.
        boolean isPublishedMovie = getString(R.string.app_scheme).equals(movieUri.getScheme()) || FileUtil.isPublishedMoviePage(getApplicationContext(), movieUri);
        if (isPublishedMovie) {
            dualfisheyeParameters = null;
        }
        else {
            // Local movies are read from shared storage, so the check must pass before any file
            // access below; finish() is used here without releasing the player.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                checkPermission.show();
                finish();
                return;
            }

            String filePath = FileUtil.getMovieFilePath(getApplicationContext(), movieUri);
            if (filePath == null) {
                showMovieOpenError(R.string.select_saved_movie);
                finishCleanly();
                return;
            }
            // Files ending in .mov are rejected before parsing, whatever their case; for example
            // CLIP.MOV becomes clip.mov and matches.
            if (filePath.toLowerCase().endsWith(".mov")) {
                showMovieOpenError(R.string.select_panorama_photo);
                finishCleanly();
                return;
            }

            File movieFile = new File(filePath);
            // A null result means the file has no dual-fisheye parameters; isDualfisheye() then
            // reports false and the equirectangular renderer is chosen.
            dualfisheyeParameters = DualfisheyeParametersReader.readOrNull(movieFile);

            try {
                Mpeg4BoxReader boxReader = new Mpeg4BoxReader(movieFile);
                // Only the first AMOD box is used; its bytes become a string in the platform
                // default charset. With no box, captureModel keeps its earlier value, which is
                // null on a first resume.
                List<Mp4Box> found = boxReader.searchBox(BoxType.AMOD);
                if (found.size() > 0) {
                    byte[] captureModelBytes = boxReader.getData(found.get(0));
                    captureModel = new String(captureModelBytes);
                }

                // Dual-fisheye movies are treated as full range without reading the MP4; other
                // local files are inspected through MP4Reader.
                videoFullRange = isDualfisheye() || MP4Reader.isVideoFullRange(movieFile);
            } catch (IOException | Mpeg4ReadException e) {
                showMovieOpenError(e);
                finish();
                return;
            }
        }

        try {
            // prepareMovie shows a loading spinner that the player receives and is expected to
            // close; an IOException here also covers a missing intent URI.
            movie = prepareMovie(movieUri, captureModel);
        } catch (IOException e) {
            showMovieOpenError(e);
            finishCleanly();
            return;
        }

        // Equirectangular sources must pass the player's own validity check; a dual-fisheye file
        // skips it because its parameters were already found.
        if (!isDualfisheye() && !movie.isValid()) {
            showMovieOpenError(R.string.select_panorama_photo);
            finishCleanly();
            return;
        }
        // Forwards every sight change, from the renderer or from head tracking, to the player.
        positionListener = new SightPosition.SightPositionListener() {

            @Override
            public void onUpdatePosition(final SightPosition position) {
                movie.setSightPosition(position);
            }
        };
        // Null when the caller sent no split pattern, for example when launched from the gallery
        // or by a non-AppSphereViewActivity caller.
        SplitPattern initSplitPattern = (SplitPattern) getIntent().getSerializableExtra(INIT_SPLIT_PATTERN);
        // The GL view must exist before the full-range flag below is set, since renderer is
        // created here.
        prepareGLView(initSplitPattern);
        if (!isPublishedMovie) {
            renderer.setFullRange(videoFullRange);
        }
        controller = new MovieController(errorListener);
        // commitAllowingStateLoss avoids the exception a plain commit throws when the activity
        // state has already been saved.
        getFragmentManager().beginTransaction().add(R.id.layout_movie_controller_area_container, controller).commitAllowingStateLoss();

        // An unresolved movie has no playable file yet; MovieResolver fetches it in the background
        // and then rebuilds the controller's player.
        if (movie.isUnresolved()) {
            resolver = new MovieResolver();
            resolver.execute();
        }
        headTrackingManager = new HeadTrackingManager((SensorManager) getSystemService(SENSOR_SERVICE));
        Bundle bundle = new Bundle();
        // The controller receives whether head tracking is possible and whether it is already
        // running, through its arguments bundle.
        if (!headTrackingManager.hasRequiredSensor()) {
            LOG.e("Sensor not enough.");
            bundle.putBoolean("HEAD_TRACKING_ENABLED", false);
        }
        else {
            bundle.putBoolean("HEAD_TRACKING_ENABLED", true);
        }

        if (headTrackingManager.isStarted()) {
            bundle.putBoolean("VR_VIEW_ON", true);
        }
        else {
            bundle.putBoolean("VR_VIEW_ON", false);
        }

        controller.setArguments(bundle);
        // Called only after headTrackingManager exists, because it reads the head-tracking state
        // to size the surface.
        updateDisplaySize();

        // Any starting pattern other than FullScreen, TwoPane included, turns on the VR view and
        // keeps the screen awake.
        if (initSplitPattern != null && initSplitPattern != SplitPattern.FullScreen) {
            startVRView();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        headTrackingManager.onResume();
        getGLSurfaceView().onResume();
        try {
            if (controller != null) {
                controller.onRestart();
                // An AsyncTask can run only once, so a finished resolver is replaced, and only a
                // PENDING one is executed. The task already started above is usually running by
                // now and is not started again.
                if (movie.isUnresolved()) {
                    if (resolver == null || AsyncTask.Status.FINISHED == resolver.getStatus()) {
                        resolver = new MovieResolver();
                    }
                    if (AsyncTask.Status.PENDING == resolver.getStatus()) {
                        resolver.execute();
                    }
                }
            }
        } catch (IOException | Mpeg4ReadException e) {
            showMovieOpenError(e);
            finishCleanly();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        getGLSurfaceView().onPause();
        // Setup may have stopped early in onResume, leaving these unset
        if (headTrackingManager != null) {
            headTrackingManager.onPause();
        }
        if (movie != null) {
            try {
                // Stopping returns the position that the renderer's prepare callback later hands
                // to controller.play, so playback resumes there.
                stoppedPosition = movie.stop();
            } catch (IllegalStateException e) {
                stoppedPosition = 0;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (resolver != null) {
            // Cancelling with interruption lets doInBackground skip the renderer and controller
            // updates that follow resolveMovie.
            resolver.cancel(true);
        }
        if (movie != null) {
            movie.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share menu is added to the toolbar only for dual-fisheye movies or one specific
        // capture model, and only when the movie width is not on the conversion blacklist. The
        // method returns true either way, even though the passed menu stays empty.
        if (isDualfisheye() || "RICOH THETA V".equals(captureModel)) {
            if (!MovieConvertBlackList.isUnavailable(movie.getMovieWidth())) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
                toolbar.inflateMenu(R.menu.menu_share_other_service);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        startShare(FileUtil.getMovieFilePath(getApplicationContext(), movieUri));
                        return true;
                    }
                });
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps always toggle the UI; drag, fling and pinch update the sight only outside VR view,
        // where the sensors steer it. Returning false leaves the event unconsumed.
        simpleGesDetector.onTouchEvent(event);
        if (!headTrackingManager.isStarted()) {
            flickGesDetector.onTouchEvent(event);
            scaleGesDetector.onTouchEvent(event);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.galvitro.movie.MovieController.Holder#getMoviePlayer()
     */
    @Override
    public ThetaMoviePlayer getMoviePlayer() {
        return movie;
    }

    /* (non-Javadoc)
     * @see com.galvitro.movie.MovieController.Holder#getResetSightButtonListener()
     */
    @Override
    public View.OnClickListener getResetSightButtonListener() {
        return resetSightButtonListener;
    }

    @Override
    public boolean isMovieControllerVisibleInitially() {
        ActionBar bar = getSupportActionBar();
        // With no action bar the controller starts visible; otherwise it follows whether the bar
        // is shown.
        return bar == null || bar.isShowing();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key records the played time before pausing. Values up to 1000 report 1, and
        // 2500 reports 2500 / 1000 = 2.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (movie.isPlaying()) {
                GoogleAnalyticsTracking.track(this.getApplicationContext(), "uiAction", "play_time", GoogleAnalyticsTracking.makeVideoTimeLabel(movie.getCurrentPosition() > 1000 ? movie.getCurrentPosition() / 1000 : 1));
                movie.pause();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The checks run in order: storage permission, a known path, an existing file and free space;
     * only then is playback paused and the target chooser shown.
     */
    @TargetApi(23)
    private void startShare(final String filePath) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            checkPermission.show();
            return;
        }

        if (filePath == null) {
            fileNotFound.show();
            finishCleanly();
            return;
        }

        final File movieFile = new File(filePath);

        if (!movieFile.exists()) {
            fileNotFound.show();
            finishCleanly();
            return;
        }
        if (!MovieCreator.hasFreeSpace(movieFile)) {

            GoogleAnalyticsTracking.track(this.getApplicationContext(), "uiAction", "share_movie_other_app", "error with store full");
            sizeOverToShareConvert.show();
            return;
        }

        // Pausing before the chooser keeps the movie from playing behind the dialogs and the trim
        // screen.
        controller.pause();
        ExternalShare.createChooseDialogFragment(new ExternalShare.OnChooseListener() {

            @Override
            public void onChoose(@Nullable final ComponentName component) {
                SharedPreferences pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);

                long size = movieFile.length();
                // Files above ALERT_FILE_SIZE get the size alert unless the preference suppresses
                // it, and sharing then continues from the alert's cancel callback.
                if (size > ALERT_FILE_SIZE && !pref.getBoolean("SHARED_PREFERENCE_KEY_DO_NOT_SHOW_ALERT_FILE_SIZE_DIALOG", false)) {
                    // Large file and the size alert is not suppressed
                    ExternalShare.createAlertFileSizeDialogFragment(getApplicationContext(), new ExternalShare.OnCancelListener() {

                        @Override
                        public void onCancel(@Nullable DialogInterface dialog) {
                            // A ShareActivity target needs the Facebook app enabled and then a
                            // second chooser picks the final component. Any other or null
                            // component goes straight to TrimMovieActivity.
                            if (component != null && component.getClassName().equals(ShareActivity.class.getName())) {
                                if (component.getClassName().equals(ShareActivity.class.getName())) {
                                    if (!ExternalShare.isFacebookEnabled(getApplicationContext())) {
                                        facebookAppIsInvalid.show();
                                    }
                                    else {
                                        ExternalShare.createFacebookDialogFragment(new ExternalShare.OnChooseListener() {

                                            @Override
                                            public void onChoose(@Nullable ComponentName component) {
                                                TrimMovieActivity.start(MovieSphereViewActivity.this, movieFile, component);
                                            }
                                        }).show(getFragmentManager(), "choose_dialog");
                                    }
                                }
                            }
                            else {
                                TrimMovieActivity.start(MovieSphereViewActivity.this, movieFile, component);
                            }
                        }
                    }).show(getFragmentManager(), "alert_file_size_dialog");
                }
                else {
                    // Same routing as the alert's cancel path, used when the file is small or the
                    // size alert is suppressed.
                    if (component != null && component.getClassName().equals(ShareActivity.class.getName())) {
                        if (component.getClassName().equals(ShareActivity.class.getName())) {
                            if (!ExternalShare.isFacebookEnabled(getApplicationContext())) {
                                facebookAppIsInvalid.show();
                            }
                            else {
                                ExternalShare.createFacebookDialogFragment(new ExternalShare.OnChooseListener() {

                                    @Override
                                    public void onChoose(@Nullable ComponentName component) {
                                        TrimMovieActivity.start(MovieSphereViewActivity.this, movieFile, component);
                                    }
                                }).show(getFragmentManager(), "choose_dialog");
                            }
                        }
                    }
                    else {
                        TrimMovieActivity.start(MovieSphereViewActivity.this, movieFile, component);
                    }
                }
            }
        }).show(getFragmentManager(), "choose_dialog");
    }

    /**
     * The controller is a Runnable, so posting it to the UI thread lets other threads ask it to
     * refresh the views.
     */
    public void updateViews() {
        if (controller != null) {
            runOnUiThread(controller);
        }
    }

    private void prepareGLView(SplitPattern initSplitPattern) {
        // Keeps the sight seeded by onCreate from the caller's extras; only a plain launch gets a
        // default sight.
        if (mSitePos == null) {
            mSitePos = new SightPosition();
        }

        resetSightButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resetting the sight also stops any fling still moving it, so the view does not
                // drift away after the reset.
                mSitePos.reset();
                mSitePos.stopFling();
            }
        };
        if (isDualfisheye()) {
            renderer = PrimeRenderer.createForDualfisheye(this, mSitePos, movie, dualfisheyeParameters, initSplitPattern, positionListener);
        }
        else {
            renderer = PrimeRenderer.createForEquirectangular(this, mSitePos, movie, initSplitPattern, positionListener);
        }
        // Playback starts only when the renderer is ready, at stoppedPosition, which is 0 on first
        // open and the onPause value after a resume.
        renderer.setStateListener(new PrimeRenderer.MovieRendererStateListener() {

            @Override
            public void onPrepare() {
                try {
                    controller.play(stoppedPosition);
                } catch (IOException | Mpeg4ReadException e) {
                    showMovieOpenError(e);
                    finishCleanly();
                }
            }
        });
        GLSurfaceView glView = getGLSurfaceView();
        // The ES 2.0 client version must be set before setRenderer, which GLSurfaceView requires.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        simpleGesDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                toggleUi();
                return false;
            }
        });
        // Pinch and flick gestures share mSitePos with the renderer, so they change the sight it
        // draws.
        scaleGesDetector = new ScaleGestureDetector(getApplicationContext(), new SphereScaleGestureListener(mSitePos));
        flickGestureListener = new SphereGestureListener(mSitePos);
        flickGesDetector = new GestureDetector(getApplicationContext(), flickGestureListener);
    }

    /**
     * A null URI becomes an IOException so onResume reports it like any other open failure.
     */
    private ThetaMoviePlayer prepareMovie(Uri uri, String captureModel) throws IOException {
        if (uri == null) {
            throw new IOException("Intent data isn't set.");
        }
        // Pressing back while the spinner shows and the player is still unprepared closes the
        // viewer instead of only dismissing the dialog.
        ProgressDialog dialog = new ProgressDialog(this) {

            @Override
            public void onBackPressed() {
                boolean showing = isShowing();
                super.onBackPressed();
                if (showing && movie != null && !movie.isPrepared()) {
                    LOG.d("Finish by Back key.");
                    finishCleanly();
                }
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.moviesphere_msg_loading));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        ThetaMoviePlayer player;
        if (FileUtil.isPublishedMoviePage(getApplicationContext(), uri)) {
            // A published page is reached through the app's own scheme with its path kept, so
            // "/m/x" becomes scheme + "://./m/x".
            Uri newUri = Uri.parse(getString(R.string.app_scheme) + "://." + uri.getPath());
            player = ThetaMoviePlayer.getInstance(getApplicationContext(), newUri, captureModel, dialog, errorListener);
        }
        else {
            player = ThetaMoviePlayer.getInstance(getApplicationContext(), uri, captureModel, dialog, errorListener);
        }

        return player;
    }

    /**
     * The player is released before finish, so its resources are freed even if the activity closes
     * before onStop.
     */
    private void finishCleanly() {
        if (movie != null) {
            movie.release();
        }
        finish();
    }

    private void showMovieOpenError(int id) {
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_LONG).show();
    }

    /**
     * Every exception gets the same generic access message and is logged with its stack trace.
     */
    private void showMovieOpenError(Exception e) {
        LOG.e("Failed to open the movie", e);
        showMovieOpenError(R.string.moviesphere_err_failed_to_access);
    }

    private GLSurfaceView getGLSurfaceView() {
        return (GLSurfaceView) findViewById(R.id.glSurfaceView);
    }

    /**
     * A fresh controller fragment gets the same head-tracking flags that onResume builds, then
     * replaces the old one in the container.
     */
    private void replaceMovieController() {
        Bundle bundle = new Bundle();

        if (!headTrackingManager.hasRequiredSensor()) {
            LOG.e("Sensor not enough.");
            bundle.putBoolean("HEAD_TRACKING_ENABLED", false);
        }
        else {
            bundle.putBoolean("HEAD_TRACKING_ENABLED", true);
        }

        if (headTrackingManager.isStarted()) {
            bundle.putBoolean("VR_VIEW_ON", true);
        }
        else {
            bundle.putBoolean("VR_VIEW_ON", false);
        }
        controller = new MovieController(errorListener);
        controller.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.layout_movie_controller_area_container, controller).commitAllowingStateLoss();
    }

    /**
     * The surface layout depends on whether VR view is running; the gesture modifier uses the
     * screen diagonal, for example 1080 by 1920 pixels gives sqrt(4852800), about 2203.
     */
    private void updateDisplaySize() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        displayWidth = display.widthPixels;
        displayHeight = display.heightPixels;
        getGLSurfaceView().setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
        if (flickGestureListener != null) {
            flickGestureListener.setGestureModifier((float) Math.sqrt(displayHeight * displayHeight + displayWidth * displayWidth));
        }
    }

    /**
     * The renderer and controller are updated together so the drawn layout and the controller's
     * view mode stay in step.
     */
    private void setSplitPattern(SplitPattern pattern) {
        renderer.setSplitPattern(pattern);
        controller.changeViewMode(pattern);
    }

    private void toggleUi() {
        View toolBar = findViewById(R.id.toolbar_sphere);
        if (toolBar != null) {
            // The toolbar's current visibility lets ScreenHelper decide which mode to switch to.
            ScreenHelper.setScreenMode(this, getGLSurfaceView(), controller, toolBar.isShown(),headTrackingManager.isStarted());
        }
    }

    /**
     * The defaults chain: trackEvent("x") sends category "uiAction", action "movie_sphere_view"
     * and label "x".
     */
    private void trackEvent(String action) {
        trackEvent("movie_sphere_view", action);
    }

    private void trackEvent(String action, String label) {
        trackEvent("uiAction", action, label);
    }

    private void trackEvent(String category, String action, String label) {
        GoogleAnalyticsTracking.track(getApplicationContext(), category, action, label);
    }

    /**
     * Dual-fisheye mode is set only when parameters were read from a local file; published movies
     * and files without them are equirectangular.
     */
    private boolean isDualfisheye() {
        return dualfisheyeParameters != null;
    }

    /**
     * The layout is recomputed after head tracking starts because its parameters depend on
     * isStarted().
     */
    protected void startVRView() {
        headTrackingManager.startVRView(this, renderer.getSight(), positionListener);
        getGLSurfaceView().setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
        toggleUi();
    }

    /**
     * Unlike startVRView this does not toggle the UI; only the sensors stop and the surface layout
     * is recomputed.
     */
    protected void stopVRView() {
        headTrackingManager.stopVRView(this, renderer.getSight());
        getGLSurfaceView().setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
    }

    public void callChangeViewDialog() {
        new ChangeViewDialog().showAllowingStateLoss(getFragmentManager());
    }

    /**
     * "View Change" Dialog
     */
    public static class ChangeViewDialog extends ThetaDialogFragment {

        /* (非 Javadoc)
         * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            // The order of these labels defines the indexes 0 to 3 that the click handler maps to
            // split patterns.
            final String[] selectArray = {
                    getString(R.string.moviesphere_panes_single),
                    getString(R.string.moviesphere_panes_two),
                    getString(R.string.text_vr_view_one),
                    getString(R.string.text_vr_view_two)
            };

            builder.setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.text_change_view)
                    .setItems(selectArray, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity is obtained before dismissing; the VR choices, 2 and 3,
                            // start head tracking and keep the screen on, while the others stop it
                            // and clear the flag.
                            MovieSphereViewActivity sphereViewActivity = (MovieSphereViewActivity) getActivity();
                            dismissAllowingStateLoss();
                            switch (which) {
                                case 0:
                                    sphereViewActivity.stopVRView();
                                    sphereViewActivity.setSplitPattern(SplitPattern.FullScreen);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 1:
                                    sphereViewActivity.stopVRView();
                                    sphereViewActivity.setSplitPattern(SplitPattern.TwoPane);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 2:
                                    sphereViewActivity.startVRView();
                                    sphereViewActivity.setSplitPattern(SplitPattern.VRFullScreen);
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 3:
                                    sphereViewActivity.startVRView();
                                    sphereViewActivity.setSplitPattern(SplitPattern.VRTwoPane);
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                default:
                                    //Do nothing;
                            }

                        }
                    });
            return builder.create();
        }
    }

    /**
     * Resolving Movie Task
     */
    private class MovieResolver extends AsyncTask<Void, Void, Exception> {

        /**
         * Errors are returned rather than thrown so that onPostExecute can report them on the UI
         * thread.
         */
        @Override
        protected Exception doInBackground(Void... params) {
            Exception exception = null;
            try {
                movie.resolveMovie();
                if (!isCancelled()) {
                    Uri movieUri = movie.getMovieFileUri();
                    // The resolved URI is rebuilt as a URL from its scheme, host and path so that
                    // MP4Reader can check the remote video's range.
                    URL url = new URL(movieUri.getScheme(), movieUri.getHost(), movieUri.getPath());
                    renderer.setFullRange(MP4Reader.isVideoFullRange(url));
                    controller.rebuildMovie();
                }
            } catch (ThetaApiException | IOException | Mpeg4ReadException e) {
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e != null) {
                // A socket failure under the error is logged with its own message; both branches
                // show the same toast and then close the viewer.
                if (e.getCause() instanceof SocketException) {
                    LOG.e("Failed to connect to the server.", e);
                    showMovieOpenError(R.string.moviesphere_err_failed_to_access);
                }
                else {
                    showMovieOpenError(e);
                }
                finishCleanly();
            }
        }
    }

}
