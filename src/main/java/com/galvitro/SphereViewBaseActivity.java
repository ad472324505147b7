/*
 * Abstract base activity that opens a still image or movie frame named in the launching intent,
 * checks it, and shows it on a sphere through an OpenGL renderer in a GLSurfaceView. Drags, flings
 * and pinches move the sphere camera, and single taps switch lights-out (full-screen) mode, which
 * subclasses implement. The toolbar menu starts sharing: still images open a share-settings dialog
 * whose result arrives in onActivityResult and starts AsyncPostTask, while movies go through an
 * external share chooser. AsyncPostTask uploads the image and metadata to S3 with temporary
 * credentials, completes the upload and creates a post through the API connector, then can tweet
 * and post to Facebook. currentStatus is the state every part shares: Sharing blocks the back key,
 * the menu and tap toggling, and Failure sends back presses and menu taps to confirmation dialogs.
 */
package com.galvitro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.api.entity.AccessToken;
import com.galvitro.api.entity.CreatePostResult;
import com.galvitro.api.entity.InitiateSphericalphotoUploadResult;
import com.galvitro.aws.AwsUtil;
import com.galvitro.db.DBAdapter;
import com.galvitro.dualfisheye.MovieConvertBlackList;
import com.galvitro.dualfisheye.MovieCreator;
import com.galvitro.entity.Facebook;
import com.galvitro.entity.Photo;
import com.galvitro.opengl.OpenGLRenderer;
import com.galvitro.opengl.SphereImageRenderer;
import com.galvitro.sns.ExternalShare;
import com.galvitro.sphere.HeadTrackingManager;
import com.galvitro.sphere.ShareStatus;
import com.galvitro.sphere.SplitPattern;
import com.galvitro.util.FileUtil;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.post.PostStatus;
import com.galvitro.view.sphere.ScreenHelper;
import com.galvitro.view.sphere.ScreenUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * SphereViewBaseActivity is an abstract class to display a spherical video and a image
 */
abstract class SphereViewBaseActivity extends ThetaBaseActivity {

    /**
     * Built again on every onStart and started by onTextureCreated. It holds the
     * reduced-resolution label fully visible for FULL_SCREEN_DELAY_MILLI and then fades it out
     * over DURATION_FADEOUT.
     */
    protected AlphaAnimation animeFadeout;
    /**
     * Looked up and set up only once, in onStart, because GLSurfaceView allows setRenderer to be
     * called only once per view.
     */
    protected GLSurfaceView glView;
    /**
     * Created at the very start of onCreate, before the permission check, so it exists even when
     * the activity finishes early. It supplies the share-settings dialog and the tweet text
     * builder.
     */
    protected PostUtil postUtil;
    /**
     * Status strip that shows upload progress, success, failure and retry. onPreExecute sizes its
     * progress bar to the number of steps the task will report.
     */
    protected PostStatus postStatusArea;
    protected ImageButton btnHeaderVR = null;
    protected ImageButton btnBottomVR = null;
    protected LinearLayout bottomBar;
    /**
     * Label that says the texture was reduced. It is set up invisible in onStart and shown only by
     * onTextureCreated.
     */
    protected TextView resolution;
    /**
     * This toast and the two below are built in makeToast and used by onCreate's failure paths.
     */
    protected Toast selectPanoramaPhotoToast = null;
    private Toast selectSavedPhotoToast = null;
    protected Toast errDataCorruptToast = null;
    /**
     * Share state machine: ShowSphere at start, Sharing while a post runs, then Success, Failure
     * or Cancel. The back key, the menu, taps and the delayed lights-out all read it.
     */
    protected ShareStatus currentStatus;
    /**
     * While head tracking is started, touch drags and pinches are not sent to the renderer, and
     * layout params for the GL view depend on isStarted().
     */
    protected HeadTrackingManager headTrackingManager;
    /**
     * Raw path from the SPHERE_IMAGE_FILENAME extra. It is also the key for every dbAdapter.select
     * call in this class.
     */
    protected String imageFilePath;
    /**
     * Resolved image file. A relative path is resolved inside the app's private files directory,
     * and an absolute path is used as given.
     */
    protected File file;
    protected OpenGLRenderer renderer;
    /**
     * Pixel width read from the file header only. Movie entries whose width MovieConvertBlackList
     * rejects get no share menu.
     */
    protected int imageWidth;
    /**
     * Kept across recreation through onSaveInstanceState and onRestoreInstanceState, and reported
     * in the success analytics of a post.
     */
    protected boolean isDesignatedComposition = false;
    protected static final String BUNDLE_KEY_IS_DESIGNATED_COMPOSITION
            = "BUNDLE_KEY_IS_DESIGNATED_COMPOSITION";
    /**
     * Both temporary file names live in the app's private files directory and are deleted in
     * onDestroy.
     */
    protected static final String DESIGNATED_COMPOSITION_FILE_NAME = "designatedCompositionfile.jpg";
    protected static final String TEMP_THUMB_FOR_POST_FILE_NAME = "tempThumbFile.jpg";

    protected static final String THETAPLUS_PACKAGE_NAME = "com.thetaplus";
    protected static final String THETAPLUS_CLASS_NAME
            = THETAPLUS_PACKAGE_NAME + ".activity.EditMainActivity";
    protected static final String THETAPLUS_STORE_URI
            = "market://details?id=" + THETAPLUS_PACKAGE_NAME;
    protected static final String THETAPLUS_STORE_HTTP_URI
            = "http://market.android.com/details?id=" + THETAPLUS_PACKAGE_NAME;
    protected static final int THETAPLUS_MIN_SDKVERSION = 19;

    /**
     * Fragment tag used when the interrupt-confirmation dialog is shown from the status strip.
     */
    private static final String DIALOG_TAG_INTERRUPT_DIALOG = "interruptDialog";
    /**
     * Divisor that turns a change in pinch span, in pixels, into a change of the renderer angle.
     * Example: a span that grows by 50 px lowers the angle by 50 / 5 = 10.
     */
    private static final int PINCH_ADJAST = 5;
    /**
     * Sphere gestures move the camera, simple gestures toggle full screen, and scale gestures
     * change the angle. All three are created at the end of onCreate only.
     */
    private GestureDetector sphereGesDetector;
    private GestureDetector simpleGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    /**
     * Set by the AsyncPostTask constructor, so it always refers to the most recently created task,
     * including a retry. InterruptDialogFragment reads it to cancel the upload.
     */
    private AsyncPostTask postTask;
    // duration of sphere header/footer hide
    private static final int FULL_SCREEN_DELAY_MILLI = 2000;
    // duration of the resolution label fade out
    private static final int DURATION_FADEOUT = 500;
    // twitter limit character count
    private static final int TWITTER_CHARACTER_LIMIT = 140;

    /**
     * Both failure flags are set on the background thread and read in onPostExecute. A failed
     * tweet or Facebook post does not fail the whole task; it only adds an error dialog after
     * success.
     */
    private boolean isFacebookPostFailed = false;
    private boolean isTwitterPostFailed = false;
    /**
     * Built at construction with this activity as its context, so it is ready before onCreate
     * runs.
     */
    final DBAdapter dbAdapter = new DBAdapter(this);
    /**
     * Matches paths ending in .jpg or .jpeg with an extension that is all lower case or all upper
     * case. "a.JPEG" matches, but "a.Jpg" does not.
     */
    private static final String JPEG = ".*\\.(jpe?g|JPE?G)$";

    /**
     * Screen diagonal in pixels, passed to renderer.setupForView. Example: 1080 x 1920 gives
     * sqrt(1080² + 1920²) ≈ 2202.9.
     */
    private float screenSize;
    /**
     * Used by BackDialog and ReShareDialog to clear the tweet-failure flag before leaving or
     * reposting.
     */
    protected void setIsTwitterPostFailed(boolean isTwitterPostFailed){this.isTwitterPostFailed = isTwitterPostFailed;}

    /**
     * TargetApi M covers checkSelfPermission, which Activity gains at API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postUtil = new PostUtil(this, getRedirectDestinationAfterLogin(), false);

        // Without storage write permission the activity shows the base class's permission message
        // and closes. The return keeps the rest of onCreate from running on a finishing activity.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            checkPermission.show();
            finish();
            return;
        }

        imageFilePath = this.getIntent().getStringExtra("SPHERE_IMAGE_FILENAME");

        DisplayMetrics display = getResources().getDisplayMetrics();
        float width = display.widthPixels;
        float height = display.heightPixels;
        // Diagonal length from Pythagoras on the display size, used by the renderer when it sets
        // up the texture.
        screenSize = (float)Math.sqrt(height*height + width*width);


        currentStatus = ShareStatus.ShowSphere;
        headTrackingManager = new HeadTrackingManager((SensorManager) getSystemService(Context.SENSOR_SERVICE));

        try {
            // No path in the intent means there is nothing to show, so the activity reports the
            // error and closes.
            if (imageFilePath == null) {
                Log.d("SphereViewActivity", "failed to load " + imageFilePath + ". This file is not saved in device.");
                selectSavedPhotoToast.show();
                GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "import", "error with not saved in device");
                GoogleAnalyticsTracking.track(getApplicationContext(),"uiAction", "sphereview", "failed to open sphereview");
                finish();
                return;
            } else {
                file = new File(imageFilePath);
                // Relative paths point at app-private files, and these skip the existence,
                // database and JPEG checks that absolute paths get.
                if (!file.isAbsolute()) {
                    file = getFileStreamPath(imageFilePath);
                } else {
                    boolean deleteFile = false;

                    // when movie file is deleted
                    Photo photo = dbAdapter.select(imageFilePath,null, null);
                    // For a movie entry the viewed still can still exist after its video file is
                    // gone. That entry is then treated as deleted too.
                    if(photo != null) {
                        if ("MP4".equals(photo.getObjectFormat())) {
                            File movieFile = new File(photo.getVideoFileName());
                            if (!movieFile.exists()) {
                                deleteFile = true;
                            }
                        }
                    }

                    // A missing file, or a movie whose video is missing, gets its leftover records
                    // cleaned up by FileUtil.deletedFileCleanUp, and the intent is flagged before
                    // the activity closes.
                    if (!file.exists() || deleteFile) {
                        Log.d("SphereViewActivity", "failed to load " + imageFilePath + ". This file is not saved in device.");
                        GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "import", "error with file is not exist");
                        GoogleAnalyticsTracking.track(getApplicationContext(),"uiAction", "sphereview", "failed to open sphereview");
                        fileNotFound.show();
                        FileUtil.deletedFileCleanUp(getApplicationContext(), imageFilePath);
                        getIntent().putExtra("EXTRA_NAME_PHOTO_DELETED",true);
                        finish();
                        return;
                    } else {
                        // Absolute paths that pass the existence check must still look like JPEG
                        // by extension; any other extension is rejected as not a panorama photo.
                        if (!imageFilePath.matches(JPEG)) {
                            Log.d("SphereViewActivity", "failed to load " + imageFilePath + ". This file is not JPEG.");
                            selectPanoramaPhotoToast.show();
                            GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "import", "error with file is not JPEG");
                            GoogleAnalyticsTracking.track(getApplicationContext(),"uiAction", "sphereview", "failed to open sphereview");
                            finish();
                            return;
                        }
                    }
                    // Import success is tracked only for absolute paths that passed every check.
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "import", "success");
                }
            }

            BitmapFactory.Options option = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the header, so no pixel memory is
            // allocated. outWidth is -1 when the header can't be read.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), option);
            imageWidth = option.outWidth;

            renderer = new OpenGLRenderer();
            // The renderer reports when its texture is ready, as one texture or split into
            // several. The report is forwarded through runOnUiThread because onTextureCreated
            // changes views, whatever thread the renderer calls it from.
            renderer.setOnCreateListener(new SphereImageRenderer.onCreateListener() {
                @Override
                public void onCreate(final boolean isMultiTexture) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTextureCreated(isMultiTexture);
                        }
                    });
                }
            });
            // Can throw IOException for an unreadable file or DataFormatException for an image the
            // renderer rejects; the analytics label calls the latter a wrong aspect.
            renderer.setupForView(file, screenSize);
            
        } catch (IOException e) {
            Log.e("SphereViewActivity", "failed to open sphere view", e);
            Toast.makeText(getApplicationContext(),getString(R.string.err_data_corrupt),Toast.LENGTH_LONG).show();
            GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "import", "error with can't read");
            GoogleAnalyticsTracking.track(getApplicationContext(),"uiAction", "sphereview", "failed to open sphereview");
            finish();
            return;
        } catch (DataFormatException e) {
            Log.e("SphereViewActivity", "failed to open sphere view", e);
            selectPanoramaPhotoToast.show();
            GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "import", "error with wrong aspect");
            GoogleAnalyticsTracking.track(getApplicationContext(),"uiAction", "sphereview", "failed to open sphereview");
            finish();
            return;
        }

        // Reached only when loading succeeded. Every early return leaves these detectors unset.
        sphereGesDetector = new GestureDetector(getApplicationContext(), onSphereGestureListener);
        simpleGesDetector = new GestureDetector(getApplicationContext(), onSimpleGestureListener);
        scaleGesDetector = new ScaleGestureDetector(getApplicationContext(), onScaleGestureListener);
        GoogleAnalyticsTracking.track(getApplicationContext(),"uiAction", "sphereview","sphereview open");

    }

    /**
     * Runs on the UI thread once the texture exists. It makes the view touchable again and, for
     * single-texture images, may show a one-time notice and the reduced-resolution label.
     */
    protected void onTextureCreated(boolean isMultiTexture) {
        untouchable = false;
        if(!isMultiTexture) {
            // The first single-texture image ever opened shows the low-quality notice. The flag is
            // stored at once with commit, so the notice appears once per install.
            SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            if (pref.getBoolean("SHARED_PREFERENCE_KEY_SPHERICAL_STILL_IMAGE_IS_OPENED_FOR_THE_FIRST_TIME", true)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("SHARED_PREFERENCE_KEY_SPHERICAL_STILL_IMAGE_IS_OPENED_FOR_THE_FIRST_TIME", false);
                editor.commit();
                LowQualityImageDialogFragment pd = new LowQualityImageDialogFragment();
                pd.show(getFragmentManager(), null);
            }

            Photo photo = dbAdapter.select(imageFilePath, null, null);
            // The reduced-resolution label appears only for database entries in JPG format whose
            // texture the renderer had to reduce. It is faded out by animeFadeout.
            if (photo != null && "JPG".equals(photo.getObjectFormat())) {
                if (renderer.isTextureReduction()) {
                    resolution.setVisibility(View.VISIBLE);
                    resolution.startAnimation(animeFadeout);
                }
            }
        }

        // Multi-texture or unreduced images must not keep the label. clearAnimation removes any
        // fade still applied before the view is hidden.
        if(isMultiTexture || !renderer.isTextureReduction()) {
            resolution.clearAnimation();
            resolution.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Builds the toasts the failure paths of onCreate show, in addition to those the base class
     * makes.
     */
    @Override
    @SuppressLint("ShowToast")
    protected void makeToast() {
        super.makeToast();

        // define layout of toast to Notify Photo
        selectPanoramaPhotoToast = Toast.makeText(getApplicationContext(), getString(R.string.select_panorama_photo), Toast.LENGTH_LONG);
        selectSavedPhotoToast = Toast.makeText(getApplicationContext(), getString(R.string.select_saved_photo), Toast.LENGTH_LONG);
        errDataCorruptToast = Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Head tracking follows the activity lifecycle, so sensor listening stops while the
        // activity is paused.
        headTrackingManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        headTrackingManager.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the designated-composition copy and the temporary post thumbnail from private
        // storage when the activity goes away.
        deleteDesignatedCompositionFile();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The label starts invisible with the reduced text and stays hidden until onTextureCreated
        // decides to show it.
        resolution = (TextView) findViewById(R.id.text_texture_resolution);
        resolution.setText(getString(R.string.text_reduced));
        resolution.setVisibility(View.INVISIBLE);
        // Fades from opaque to clear. It waits 2000 ms, fades for 500 ms, and setFillAfter keeps
        // the label clear after the fade ends.
        animeFadeout = new AlphaAnimation(1.0f, 0.0f);
        animeFadeout.setStartOffset(FULL_SCREEN_DELAY_MILLI);
        animeFadeout.setDuration(DURATION_FADEOUT);
        animeFadeout.setFillAfter(true);

        // The null check stops a second setRenderer call on restart, which GLSurfaceView would
        // reject.
        if (glView == null) {
            glView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
            // The ES 2.0 context version has to be set before setRenderer.
            glView.setEGLContextClientVersion(2);
            glView.setRenderer(renderer);
            glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
        }

        bottomBar = (LinearLayout) findViewById(R.id.layout_bottom_area);
        // The empty listener makes the bar clickable, so taps on it are consumed there and don't
        // reach onTouchEvent, where a tap would toggle full screen.
        bottomBar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do not delete this action
                    }
                }
        );

        postStatusArea = (PostStatus) findViewById(R.id.layout_post_status_area);
        // For the same reason as the bottom bar, taps on the status strip must not fall through to
        // the full-screen toggle.
        postStatusArea.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do not delete this action
                    }
                }
        );

        final View toolbar = findViewById(R.id.toolbar_sphere);
        ViewTreeObserver observer = toolbar.getViewTreeObserver();
        // Runs once, after the toolbar is first laid out, and then removes itself. It shows the
        // chrome and, unless a post is in progress, hides it again after FULL_SCREEN_DELAY_MILLI.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setLightsOutMode(false);
                if (!currentStatus.equals(ShareStatus.Sharing)) {
                    setLightsOutMode(true, FULL_SCREEN_DELAY_MILLI, TimeUnit.MILLISECONDS);
                }
            }
        });

        // When the navigation bar is hidden, the GL view is laid out full screen again. When the
        // system shows the bars again, for example after a swipe, the activity leaves lights-out
        // mode so its own chrome shows too.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        boolean isHidden = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                                != 0;
                        if (isHidden) {
                            glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(SphereViewBaseActivity.this, headTrackingManager.isStarted()));
                        } else {
                            setLightsOutMode(false);
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent can ask for the post flow; the base class decides from the intent, postUtil
        // and renderer.
        startPostActivityIfRequired(intent, postUtil, renderer);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The logo position depends on the final window size, which is known once focus is gained.
        ScreenHelper.setLogoPosition(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenHelper.setLogoPosition(this);
        // After rotation or another configuration change, the GL view is given full-screen layout
        // params again, and these depend on whether head tracking is running.
        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
    }

    //*****************************//
    // Touch Event Action
    //*****************************//
    /** GesDetector Action
     * onTouchEvent (This View) -> userinterface layer -> simpleGesDetector
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // The tap detector always gets the event, so full screen can be toggled in VR too. Drag
        // and pinch reach the sphere only while head tracking is off. Both branches return false.
        simpleGesDetector.onTouchEvent(ev);//allow any touch event
        if (!headTrackingManager.isStarted()) {
            sphereGesDetector.onTouchEvent(ev);
            scaleGesDetector.onTouchEvent(ev);
            return false;
        } else {
            return false;
        }
    }

    /**
     * when drag a camera around or set camera positing
     */
    private GestureDetector.OnGestureListener onSphereGestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(final MotionEvent e) {
            // Touching down stops any fling animation, so a touch holds the sphere still.
            renderer.stopFling();
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent originEvent, final MotionEvent currentEvent, final float distanceX,
                                final float distanceY) {
            // Scroll distances go to the renderer with Y negated. The sign convention is the one
            // the renderer expects.
            renderer.setCameraX(distanceX);
            renderer.setCameraY(-distanceY);
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Fling velocities go to the renderer with X negated, the opposite axis from onScroll,
            // because the two values have opposite signs for the same motion.
            renderer.setFlingX(-velocityX);
            renderer.setFlingY(velocityY);
            return false;
        }

    };


    private GestureDetector.OnGestureListener onSimpleGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        /**
         * action when display header and footer
         */
        public boolean onSingleTapUp(MotionEvent ev) {
            // Taps do nothing while posting. Otherwise a visible toolbar means switching to full
            // screen (true), and a hidden or absent one means showing the chrome (false).
            if(!currentStatus.equals(ShareStatus.Sharing)) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
                boolean isToolbarShown = toolbar != null && toolbar.isShown();
                setLightsOutMode(isToolbarShown);
            }
            return false;
        }
    };


    private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Span of the previous scale event, in pixels. It is 0 outside a gesture and is set to the
        // starting span in onScaleBegin.
        float comparePos = 0f;

        /**
         * callback method when two finger in window
         */
        public boolean onScale(ScaleGestureDetector detector) {
            // Compares the current span with the last one. Spreading the fingers lowers the angle
            // and pinching raises it. Example: span 300 then 350 means angle -= 50 / 5 = 10.
            float currentPos = detector.getCurrentSpan();

            float angle = renderer.getAngle();
            if(comparePos<currentPos){
                angle -= ((currentPos-comparePos)/PINCH_ADJAST);
            }else if(comparePos>currentPos){
                angle += ((comparePos-currentPos)/PINCH_ADJAST);
            }
            renderer.setAngle(angle);
            comparePos = currentPos;

            return super.onScale(detector);
        }

        /**
         * callback method when two finger in window
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting from the real span avoids a jump on the first onScale that a zero starting
            // value would cause.
            comparePos = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Reset so the next gesture starts from onScaleBegin's value.
            comparePos = 0f;
            super.onScaleEnd(detector);
        }
    };
    //*****************************//
    // Touch Event Action
    //*****************************//


    //*****************************//
    // Screen Look Action
    //*****************************//
    /**
     * switch lights-out mode
     *
     * @param isFullscreen
     */
    abstract void setLightsOutMode(boolean isFullscreen);

    /**
     * turn on lights-out mode after the given delay
     */
    private void setLightsOutMode(final boolean isFullscreen, int delay, TimeUnit timeUnit) {

        // Each call uses its own one-thread scheduler. shutdown() still lets the delayed task run,
        // because by default a ScheduledThreadPoolExecutor runs delayed tasks already queued. The
        // task posts setLightsOutMode(true) to the UI thread after the delay.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLightsOutMode(true);
                    }
                });
            }
        }, delay, timeUnit);
        executor.shutdown();
    }
    //*****************************//
    // Screen Look Action
    //*****************************//


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is swallowed, on both key down and key up, while a post is running. After a failed
        // post, key up asks through BackDialog before the content is lost. Other states use the
        // default handling.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (currentStatus.equals(ShareStatus.Sharing)) {
                return true;
            } else if (KeyEvent.ACTION_UP == event.getAction() && currentStatus.equals(ShareStatus.Failure)) {
                untouchable = false;
                BackDialog backDialog = new BackDialog();
                backDialog.show(getFragmentManager(), null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK starts a post. The extras carry the share settings
        // chosen in the dialog, including the image file to upload.
        if (1 == requestCode && RESULT_OK == resultCode) {
            String imageFileName = data.getStringExtra("EXTRA_NAME_IMAGE_FILE_NAME");
            String note = data.getStringExtra("note");
            String privacy = data.getStringExtra("privacy");
            boolean willPostFacebook = data.getBooleanExtra("willpostFacebook", false);
            boolean willPostTwitter = data.getBooleanExtra("willpostTwitter", false);
            boolean hashTagOn = data.getBooleanExtra("hashTagOn", false);
            boolean localHashTagOn = data.getBooleanExtra("localHashTagOn", false);

            new AsyncPostTask(imageFileName, note, privacy, willPostFacebook, willPostTwitter,hashTagOn,localHashTagOn).execute();
        }
    }

    protected abstract String getRedirectDestinationAfterLogin();

    abstract void makeAnalysticTrackAddInvoker(Context context, String category, String action, String label);

    /**
     * Written by onCreateOptionsMenu and read later by the menu click listener, so the listener
     * acts on the format found when the menu was built.
     */
    String objctFormat = null;
    /**
     * Rebuilt through invalidateOptionsMenu when a post starts and ends. While Sharing the menu is
     * not inflated, so the share item can't start a second post.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // While sharing, return true without adding the menu.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
        if(!(currentStatus.equals(ShareStatus.Sharing))) {

            Photo photo = dbAdapter.select(imageFilePath, null, null);
            // An image with no database entry is treated as a JPG still.
            if(photo == null){
                objctFormat = "JPG";
            }else {
                objctFormat = photo.getObjectFormat();
            }

            if("MP4".equals(objctFormat)) {
                // Movies whose width MovieConvertBlackList rejects can't be converted, so the
                // method returns false and no menu is shown.
                if (MovieConvertBlackList.isUnavailable(imageWidth)) {
                    // number of pixels is unavailable
                    // do not display timeline icon
                    return false;
                }
            }

            toolbar.inflateMenu(R.menu.menu_sphere);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // JPG after a failed post first asks, through ReShareDialog, before dropping
                    // that post. Otherwise the status is reset and the share settings open. MP4
                    // goes to the external video share flow.
                    if (item.getItemId() == R.id.menu_timeline) { // post action
                        switch (objctFormat){
                            case "JPG" :
                                if (currentStatus.equals(ShareStatus.Failure)) {
                                    untouchable = false;
                                    ReShareDialog rePostDialog = new ReShareDialog();
                                    rePostDialog.show(getFragmentManager(), null);
                                } else {
                                    currentStatus = ShareStatus.ShowSphere;
                                    postUtil.new ShareSettingDialog(renderer, file).showAllowingStateLoss(getFragmentManager());
                                }
                                return false;

                            case "MP4" :
                                // photo is not null here, because objctFormat can only be "MP4"
                                // when it came from a database entry.
                                startShareVideo(photo.getVideoFileName());
                                return false;

                            default:
                                return false;
                        }
                    }
                    return false;
                }
            });
        } else {
            return true;
        }
        return true;
    }

    private File copyDesignatingComposition() throws IOException {
        String newFileName = DESIGNATED_COMPOSITION_FILE_NAME;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            out = new BufferedOutputStream(openFileOutput(newFileName, Context.MODE_PRIVATE));

            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d("SphereViewActivity", "failed to close InputStream", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d("SphereViewActivity", "failed to close outStream", e);
                }
            }
        }
        return getFileStreamPath(newFileName);
    }

    /**
     * Offers normal view, VR full screen or VR two-pane. Item indexes 0, 1 and 2 match the order
     * of selectArray.
     */
    public static class ChangeViewDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

            String[] selectArray = {  getString(R.string.moviesphere_panes_single),
                                      getString(R.string.text_vr_view_one),
                                      getString(R.string.text_vr_view_two)};

            builder.setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.text_change_view)
                    .setItems(selectArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SphereViewBaseActivity sphereViewActivity = (SphereViewBaseActivity) getActivity();
                            // The dialog is dismissed before switching views, and VR modes keep
                            // the screen on because the phone is not touched while viewing.
                            dismissAllowingStateLoss();
                            switch (which) {
                                case 0:
                                    sphereViewActivity.stopVRView();
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 1:
                                    sphereViewActivity.startVRView(SplitPattern.VRFullScreen);
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                case 2:
                                    sphereViewActivity.startVRView(SplitPattern.VRTwoPane);
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            return builder.create();
        }
    }

    /**
     * One-time notice shown by onTextureCreated. Its only button closes it.
     */
    public static class LowQualityImageDialogFragment extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.low_quality_image);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }
    }

    /**
     * Movie sharing checks permission, the file and free space, then shows a target chooser. The
     * chosen target is passed on to TrimMovieActivity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void startShareVideo(String filePath) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            checkPermission.show();
            return;
        }

        // A missing path or a missing movie file closes the activity, like the load checks in
        // onCreate.
        if (filePath == null) {
            fileNotFound.show();
            finish();
            return;
        }
        final File movieFile = new File(filePath);
        if (!movieFile.exists()) {
            fileNotFound.show();
            finish();
            return;
        }

        // confirm there is enough free space before sharing
        if(!MovieCreator.hasFreeSpace(movieFile)){
            // Without enough free space for the conversion, the size error is shown and the
            // activity stays open.
            GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "share_movie_other_app", "error with store full");
            sizeOverToShareConvert.show();
            return;
        }


        ExternalShare.OnChooseListener onChoose = new ExternalShare.OnChooseListener() {
            @Override
            public void onChoose(@Nullable final ComponentName component) {

                // files over 1GB show a size alert first, unless the user turned it off
                SharedPreferences sharedPreferences =
                        getSharedPreferences("RICOH_THETA", MODE_PRIVATE);

                // ALERT_FILE_SIZE is 1 GiB (1024^3). Larger files show a size alert first unless
                // the user turned it off. The chosen target is handled when that alert is
                // cancelled.
                boolean judgeFormat = movieFile.length() > ALERT_FILE_SIZE  && !sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_DO_NOT_SHOW_ALERT_FILE_SIZE_DIALOG",false);
                // A large file shows the size alert first, and the target chosen in the chooser is
                // handled only when that alert is cancelled.
                if (judgeFormat) {
                    ExternalShare.OnCancelListener onCancel = new ExternalShare.OnCancelListener() {
                        @Override
                        public void onCancel(@Nullable DialogInterface dialog) {
                            // Choosing ShareActivity means Facebook. It needs the Facebook app to
                            // be usable, and a second chooser picks the exact Facebook target
                            // before trimming.
                            if(component!=null && component.getClassName().equals(ShareActivity.class.getName())){
                                if (component.getClassName().equals(ShareActivity.class.getName())) {
                                    if (!ExternalShare.isFacebookEnabled(getApplicationContext())) {
                                        facebookAppIsInvalid.show();
                                    } else {
                                        ExternalShare.createFacebookDialogFragment(new ExternalShare.OnChooseListener() {
                                            @Override
                                            public void onChoose(@Nullable ComponentName component) {
                                                TrimMovieActivity.start(SphereViewBaseActivity.this,movieFile,component);
                                            }
                                        }).show(getFragmentManager(), "choose_dialog");
                                    }
                                }
                            }else{
                                // Any other target, or none (null), goes straight to
                                // TrimMovieActivity with the movie file.
                                TrimMovieActivity.start(SphereViewBaseActivity.this,movieFile,component);
                            }
                        }
                    };
                    ExternalShare.createAlertFileSizeDialogFragment(getApplicationContext(),onCancel)
                                 .show(getFragmentManager(), "alert_file_size_dialog");
                } else {
                    // Same routing as the cancel path above, but without the size alert: Facebook
                    // needs the app and a second chooser, and all other targets trim directly.
                    if(component!=null && component.getClassName().equals(ShareActivity.class.getName())){
                        ComponentName componentName = component;
                        if (componentName.getClassName().equals(ShareActivity.class.getName())) {
                            if (!ExternalShare.isFacebookEnabled(getApplicationContext())) {
                                facebookAppIsInvalid.show();
                            } else {
                                ExternalShare.createFacebookDialogFragment(new ExternalShare.OnChooseListener() {
                                    @Override
                                    public void onChoose(@Nullable ComponentName component) {
                                        TrimMovieActivity.start(SphereViewBaseActivity.this,movieFile,component);
                                    }
                                }).show(getFragmentManager(), "choose_dialog");
                            }
                        }
                    }else{
                        TrimMovieActivity.start(SphereViewBaseActivity.this,movieFile,component);
                    }
                }
            }
        };

        // Shows the first chooser, and everything above runs from its callback.
        ExternalShare.createChooseDialogFragment(onChoose)
                .show(getFragmentManager(), "choose_dialog");
    }

    private String makeTweetNote(String note, boolean hashTagOn, boolean localHashTagOn, String sphereUri) {
        String hashTag = getString(R.string.text_hash_tag);
        String localHashTag = getString(R.string.text_local_hash_tag);
        int nonNoteLength = sphereUri.length() + " ".length();
        String noteTemp = note;

        if(localHashTagOn){
            int hashTagIndex = noteTemp.lastIndexOf(localHashTag);
            noteTemp = noteTemp.substring(0,hashTagIndex-" ".length());
            nonNoteLength = nonNoteLength + localHashTag.length() + " ".length();
        }
        if(hashTagOn) {
            int hashTagIndex = noteTemp.lastIndexOf(hashTag);
            noteTemp = noteTemp.substring(0, hashTagIndex-" ".length());
            nonNoteLength = nonNoteLength + hashTag.length() + " ".length();
        }
        if(TWITTER_CHARACTER_LIMIT - nonNoteLength <= noteTemp.length())
        {
            noteTemp = noteTemp.substring(0, TWITTER_CHARACTER_LIMIT - nonNoteLength);
        }
        StringBuilder tweetNote = new StringBuilder(noteTemp);
        if(hashTagOn) {
            tweetNote.append(" ").append(hashTag);
        }
        if(localHashTagOn){
            tweetNote.append(" ").append(localHashTag);
        }
        tweetNote.append(" ").append(sphereUri);
        return tweetNote.toString();
    }


    /**
     * Asks whether to stop the running upload. It is shown from the status strip while
     * AsyncPostTask runs.
     */
    public static class InterruptDialogFragment extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.text_confirm_cancel_upload);
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewBaseActivity sphereViewActivity = (SphereViewBaseActivity) getActivity();
                    AsyncPostTask postTask = sphereViewActivity.postTask;
                    // Only a running task is cancelled. The progress dialog was created in the
                    // same click that showed this dialog, and it stays until onCancelled dismisses
                    // it. cancel(true) also interrupts the background thread.
                    if (AsyncTask.Status.RUNNING == postTask.getStatus()) {
                        postTask.showSimpleProgressDialog();
                        postTask.cancel(true);
                    }
                }
            });
            builder.setNegativeButton(R.string.not_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return builder.create();
        }
    }

    /**
     * uploads the sphere image, creates the post and shares it to Twitter and Facebook if requested
     */

    protected class AsyncPostTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The arguments are kept so a retry from the failure view can build a new task with the
         * same settings, since an AsyncTask can be executed only once.
         */
        private String imageFileName;
        private String note;
        private String privacy;
        private boolean willPostFacebook;
        private boolean willPostTwitter;
        private boolean hashTagOn;
        private boolean localHashTagOn;
        /**
         * errorCode and statusCode keep the last server error from the upload or post steps and
         * feed the analytics labels.
         */
        private String errorCode;
        private int statusCode;
        /**
         * Filled by the create-post step. Its sphere URI is used for the tweet and for the success
         * view's tap target.
         */
        CreatePostResult postResult;
        /**
         * The interrupt dialog and the progress dialog are both created when the status strip's
         * interrupt button is pressed.
         */
        InterruptDialogFragment interruptDialog;
        SimpleProgressDialogFragment dialog;

        //****************************************//
        // start ProgressBar action
        //***************************************//
        protected void showSimpleProgressDialog() {
            // Called from InterruptDialogFragment just before cancelling, so the user sees
            // progress while the task winds down.
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        protected AsyncPostTask(String imageFileName, String note, String privacy, boolean willPostFacebook, boolean willPostTwitter, boolean hashTagOn, boolean localHashTagOn) {
            this.imageFileName = imageFileName;
            this.note = note;
            this.privacy = privacy;
            this.willPostFacebook = willPostFacebook;
            this.willPostTwitter = willPostTwitter;
            this.hashTagOn = hashTagOn;
            this.localHashTagOn = localHashTagOn;
            // Registers this task with the activity so the interrupt dialog can find and cancel
            // it.
            postTask = this;
        }

        @Override
        protected void onPreExecute() {
            // Asks for the menu to be rebuilt and switches the strip to processing. The interrupt
            // button is wired so the user can stop the upload.
            invalidateOptionsMenu();
            postStatusArea.setViewToProcessing();
            if (postStatusArea != null) {
                postStatusArea.setOnInterruptClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        interruptDialog = new InterruptDialogFragment();
                        dialog = new SimpleProgressDialogFragment();
                        interruptDialog.show(getFragmentManager(), DIALOG_TAG_INTERRUPT_DIALOG);
                    }
                });
            }
            // Five base steps match the five publishProgress calls of the core upload. Twitter
            // adds one step, and Facebook adds one only when the account was created through
            // Twitter. Example: Twitter on and Facebook off gives max 6.
            int max = 5;
            if (willPostTwitter) {
                max++;
            }
            if (willPostFacebook && isThetaAccountCreatedByTwitterAccount()) {
                max++;
            }
            postStatusArea.initProgress(max);

            // Sharing blocks the back key, taps and the menu until onPostExecute or onCancelled
            // changes it.
            currentStatus = ShareStatus.Sharing;

            makeAnalysticTrackAddInvoker(getApplicationContext(),"uiAction", "post", "post");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // check login status
            AccessToken accessToken = getAccessToken();
            // No stored access token means the user is not logged in, and the task fails before
            // any network call.
            if (accessToken == null) {
                failedToShareSNSToast.show();
                return false;
            }

            // Cancellation is checked before each step. A cancelled task records a cancel label
            // and stops, and AsyncTask then calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeCancelLabel(hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }

            // initiate upload
            InitiateSphericalphotoUploadResult initiateResult;
            // First step: the server returns upload targets for the image and metadata, temporary
            // S3 credentials, and an edit handle used to complete the upload.
            try {
                initiateResult = ThetaApiConnector.initiateSphericalphotoUpload(accessToken.getAccessKeyId(), accessToken.getSecretAccessKey());
            } catch (ThetaApiException e) {
                statusCode = e.getStatus();
                errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when initiate sphericalphoto upload.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e, statusCode, errorCode,"error with initiating upload.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }
            publishProgress(1);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeCancelLabel(hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }

            // Session credentials need the access key, the secret key and the session token
            // together.
            AWSCredentials credentials = new BasicSessionCredentials(
                        initiateResult.getCredentials().getAccessKeyId(),
                        initiateResult.getCredentials().getSecretAccessKey(),
                        initiateResult.getCredentials().getSessionToken());

            AmazonS3 s3 = new AmazonS3Client(credentials);
            // The endpoint comes from resources rather than the SDK default.
            s3.setEndpoint(getString(R.string.s3_endpoint));

            // put equirectangular image
            try {
                // Second step: the full image is uploaded to the URI returned by the initiate
                // step. AmazonServiceException extends AmazonClientException, so it must be caught
                // first to keep its HTTP status and error code.
                Log.d("SphereViewActivity", "equirectangular uri : " + initiateResult.getEquirectangular().getUri());
                PutObjectRequest equirectangularRequest = AwsUtil.generatePutObjectRequest(initiateResult.getEquirectangular().getUri(), new File(imageFileName));
                s3.putObject(equirectangularRequest);
            } catch (AmazonServiceException e) {
                statusCode = e.getStatusCode();
                errorCode = e.getErrorCode();
                Log.e("SphereViewActivity", "error occurred when put equirectangular.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e,statusCode,errorCode,"error with putting equirectangular.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            } catch (AmazonClientException e) {
                Log.e("SphereViewActivity", "error occurred when put equirectangular.", e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e,"error with putting equirectangular.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            } catch (IOException e) {
                Log.e("SphereViewActivity", "error occurred when put equirectangular.", e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e,"error with putting equirectangular.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }
            publishProgress(1);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeCancelLabel(hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }

            // for put metadata
            try {
                // Third step: metadata from PostUtil is written to a private file and uploaded.
                // Catch order and error handling match the image upload.
                Log.d("SphereViewActivity", "metadata uri : " + initiateResult.getMetadata().getUri());
                File metadata = PostUtil.createPrivateFile(SphereViewBaseActivity.this, PostUtil.generateMetadata());
                PutObjectRequest metadataRequest = AwsUtil.generatePutObjectRequest(initiateResult.getMetadata().getUri(), metadata);
                s3.putObject(metadataRequest);
            } catch (AmazonServiceException e) {
                statusCode = e.getStatusCode();
                errorCode = e.getErrorCode();
                Log.e("SphereViewActivity", "error occurred when put metadata.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e,statusCode,errorCode,"error with putting metadata.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            } catch (AmazonClientException e) {
                Log.e("SphereViewActivity", "error occurred when put metadata.", e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e, "error with putting metadata.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }catch (IOException e) {
                Log.e("SphereViewActivity", "error occurred when put metadata.", e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e,"error with putting metadata.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }
            publishProgress(1);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeCancelLabel(hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }

            // complete upload
            String sphereId;
            // Fourth step: the server is told the uploads are done and returns the sphere id that
            // the post refers to.
            try {
                Log.d("SphereViewActivity", "edit : " + initiateResult.getEdit());
                sphereId = ThetaApiConnector.completeSphericalphotoUpload(initiateResult.getEdit(), accessToken.getAccessKeyId(), accessToken.getSecretAccessKey());
                Log.d("SphereViewActivity", "sphereId : " + sphereId);
            } catch (ThetaApiException e) {
                statusCode = e.getStatus();
                errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when complete sphericalphoto upload.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e, statusCode, errorCode,"error with completing upload.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }
            publishProgress(1);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeCancelLabel(hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }

            // create post
            try {
                // Fifth step: hashtags are added with a single space, and with no space when the
                // note is empty. Example: note "Hi" with both tags gives "Hi H L", and an empty
                // note with only the first tag gives "H".
                String postNote = note;

                if(hashTagOn) {
                    postNote = new StringBuilder().append(postNote.isEmpty() ? "" : (postNote + " ")).append(getString(R.string.text_hash_tag)).toString();
                }
                if(localHashTagOn){
                    postNote = new StringBuilder().append(postNote.isEmpty() ? "" : (postNote + " ")).append(getString(R.string.text_local_hash_tag)).toString();
                }

                String postPrivacy = privacy;
                String publishUrl = null;
                // publishUrl is passed as null. The result holds the stored note and the sphere
                // and thumbnail URIs.
                postResult = ThetaApiConnector.createPost(publishUrl, sphereId, postNote, postPrivacy, accessToken.getAccessKeyId(), accessToken.getSecretAccessKey());
                Log.d("SphereViewActivity", "id : " + postResult.getId());
                Log.d("SphereViewActivity", "note : " + postResult.getNote());
                Log.d("SphereViewActivity", "sphere_uri : " + postResult.getSphereUri());
                Log.d("SphereViewActivity", "thumbnail_uri : " + postResult.getThumbnailUri());
            } catch (ThetaApiException e) {
                statusCode = e.getStatus();
                errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when create post.");
                Log.e("SphereViewActivity", statusCode + " : " + errorCode, e);
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeErrorLabel(e,statusCode,errorCode,"error with creating post.",hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }
            publishProgress(1);

            if (isCancelled()) {
                GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeCancelLabel(hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter));
                return false;
            }

            // tweet by user post
            if (willPostTwitter) {
                // Tweeting uses the user's saved Twitter token with the app's consumer key and
                // secret from resources.
                twitter4j.auth.AccessToken twitterAccessToken = getTwitterShareSetting();
                Twitter twitter = new TwitterFactory().getInstance();
                twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
                twitter.setOAuthAccessToken(twitterAccessToken);
                String baseNote = postResult.getNote();

                // A note that is empty, or holds only the hashtags, gets the default note in
                // front, so the tweet always has some text before the tags and link.
                if(baseNote.isEmpty()) {
                    baseNote = getString(R.string.text_note_default);
                } else if (hashTagOn && baseNote.equals(getString(R.string.text_hash_tag))) {
                    baseNote = getString(R.string.text_note_default) + " " + baseNote;
                } else if (localHashTagOn && baseNote.equals(getString(R.string.text_local_hash_tag))) {
                    baseNote = getString(R.string.text_note_default) + " " + baseNote;
                } else if (hashTagOn && localHashTagOn && baseNote.equals(getString(R.string.text_hash_tag) + " " + getString(R.string.text_local_hash_tag))) {
                    baseNote = getString(R.string.text_note_default) + " " + baseNote;
                }
                // postUtil builds the final tweet text from the note, the chosen tags and the
                // sphere URI.
                String tweetNote = postUtil.makeTweetNote(baseNote, hashTagOn, localHashTagOn, postResult.getSphereUri());
                StatusUpdate status = new StatusUpdate(tweetNote);

                // Every tweet failure branch sets the failure flag and differs only in its log
                // message. The task goes on and reports the failure in a dialog after success.
                try {
                    twitter.updateStatus(status);
                    isTwitterPostFailed = false;
                } catch (TwitterException e) {
                    if ("b2b52c28-1206f231 4ef6906d-2ed74fb5".equals(e.getExceptionCode())) {
                        Log.e("PostActivity", "failed to tweet by not having authority", e);
                        isTwitterPostFailed = true;
                    }else if(e.isCausedByNetworkIssue()){
                        Log.e("PostActivity", "failed to tweet by networkissue", e);
                        isTwitterPostFailed = true;
                    }else {
                        Log.e("PostActivity", "failed to tweet", e);
                        isTwitterPostFailed = true;
                    }
                }
                publishProgress(1);

            }

            // share setting facebook
            if (willPostFacebook) {
                // Facebook.postPhoto reports through a callback, so the background thread waits on
                // the latch until success, cancel or error counts it down.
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
                    // If the image file can't be opened, only the Facebook share is marked failed.
                    // The task still returns true, because the post itself exists, but skips the
                    // success analytics.
                    return true;
                }

                try {
                    // The wait is capped at five minutes. A timeout is not treated as an error,
                    // and the task goes on as if Facebook finished.
                    latch.await(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Log.e("PostActivity", "failed to post by latch error", e);
                    return true;
                }
                publishProgress(1);
            }

            GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeSuccessLabel(hashTagOn,localHashTagOn,willPostFacebook,willPostTwitter,isTwitterPostFailed));
            GoogleAnalyticsTracking.track(SphereViewBaseActivity.this,"uiAction", "post", PostUtil.makeSuccessLabel1stView(isDesignatedComposition));
            // true means the post was created. SNS failures are reported through their flags, not
            // through this result.
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each step reports 1, so the bar moves one step per completed stage.
            postStatusArea.incrementProgressBy(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            invalidateOptionsMenu();

            // The interrupt dialog may still be open when the task finishes on its own, and there
            // is then nothing left to interrupt.
            if (interruptDialog != null && interruptDialog.getDialog() != null) {
                interruptDialog.dismissAllowingStateLoss();
            }

            if (result) {
                // On success, tapping the strip opens the new post's sphere URI with any app that
                // handles ACTION_VIEW.
                postStatusArea.setViewToSucceeded(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postResult.getSphereUri()));
                                startActivity(intent);
                            }
                        });
                // Each SNS failure gets its own error dialog. Both flags are then cleared so the
                // next post starts clean.
                if(isTwitterPostFailed){
                    PostUtil.SNSPostFailureDialog pd = new PostUtil.SNSPostFailureDialog(R.string.text_failed_to_tweet);
                    pd.showAllowingStateLoss(getFragmentManager());
                }
                if(isFacebookPostFailed){
                    PostUtil.SNSPostFailureDialog pd = new PostUtil.SNSPostFailureDialog(R.string.text_failed_to_facebook);
                    pd.showAllowingStateLoss(getFragmentManager());
                }
                currentStatus = ShareStatus.Success;
                isTwitterPostFailed = false;
                isFacebookPostFailed = false;

            } else {
                // On failure, the strip offers retry, which runs a new task with the same
                // arguments, because this task can't be executed again.
                postStatusArea.setViewToFailed();
                if (postStatusArea != null) {
                    postStatusArea.setOnPostRetryClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncPostTask(imageFileName, note, privacy, willPostFacebook, willPostTwitter,hashTagOn,localHashTagOn).execute();
                        }
                    });
                }
                currentStatus = ShareStatus.Failure;
            }
            // Full screen resumes whether the post succeeded or failed.
            setLightsOutMode(true);
        }

        @Override
        protected void onCancelled() {
            // Closes the progress dialog the interrupt dialog showed, hides the strip and clears
            // the tweet flag, so a later share starts fresh.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            invalidateOptionsMenu();
            postStatusArea.setVisibility(View.INVISIBLE);
            currentStatus = ShareStatus.Cancel;
            isTwitterPostFailed = false;
            setLightsOutMode(true);
        }
    }


    private void deleteDesignatedCompositionFile() {
        deleteTempFile(DESIGNATED_COMPOSITION_FILE_NAME);
        deleteTempFile(TEMP_THUMB_FOR_POST_FILE_NAME);
    }

    /**
     * Files are looked up and deleted in the app's private files directory, and a file that does
     * not exist is skipped.
     */
    private void deleteTempFile(String fileName) {

        File tempFile = getFileStreamPath(fileName);
        if (tempFile.exists()) {
            deleteFile(fileName);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag that onSaveInstanceState stored under the same key.
        isDesignatedComposition = savedInstanceState.getBoolean(BUNDLE_KEY_IS_DESIGNATED_COMPOSITION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_IS_DESIGNATED_COMPOSITION, isDesignatedComposition);
    }

    /**
     * Head tracking starts from the renderer's current sight, the renderer switches to the
     * requested split, and the GL view gets the layout params for tracking mode.
     */
    protected void startVRView(SplitPattern splitPattern) {
        headTrackingManager.startVRView(this, renderer.getSight(), null);
        renderer.setSplitPattern(splitPattern);
        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
        setLightsOutMode(true);
    }

    /**
     * Leaves VR: tracking stops from the current sight, the renderer goes back to a single
     * full-screen pane, and the GL view is laid out again. Lights-out mode is left as it is.
     */
    protected void stopVRView() {
        headTrackingManager.stopVRView(this, renderer.getSight());
        renderer.setSplitPattern(SplitPattern.FullScreen);
        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(this, headTrackingManager.isStarted()));
    }



    /**
     * Shown when back is pressed after a failed post. Confirming clears the tweet-failure flag and
     * closes the activity.
     */
    public static class BackDialog extends LosePostContentDialog {

        @Override
        protected android.content.DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewBaseActivity sphereViewActivity = (SphereViewBaseActivity) getActivity();
                    sphereViewActivity.setIsTwitterPostFailed(false);
                    sphereViewActivity.finish();
                }
            };
        }
    }

    /**
     * Shown from the share menu item after a failed post. Confirming drops that failed post and
     * opens the share settings again.
     */
    public static class ReShareDialog extends LosePostContentDialog {

        @Override
        protected android.content.DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewBaseActivity sphereViewActivity = (SphereViewBaseActivity) getActivity();
                    // Resets the failed post state and hides the status area before the share
                    // settings open again. This dialog uses the hosting activity's postUtil,
                    // renderer and file.
                    sphereViewActivity.currentStatus = ShareStatus.ShowSphere;
                    sphereViewActivity.setIsTwitterPostFailed(false);
                    sphereViewActivity.postStatusArea.setVisibility(View.INVISIBLE);
                    sphereViewActivity.postUtil.new ShareSettingDialog(sphereViewActivity.renderer, sphereViewActivity.file).showAllowingStateLoss(getFragmentManager());
                }
            };
        }
    }

    /**
     * Template confirmation dialog: subclasses supply only the positive action, and the negative
     * button just closes it.
     */
    public abstract static class LosePostContentDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setTitle(null);
            builder.setMessage(R.string.text_confirm_to_lost_posted_content);
            builder.setPositiveButton(R.string.continuation, getOnPositiveClicked());
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
        protected abstract DialogInterface.OnClickListener getOnPositiveClicked();
    }

    /**
     * Error dialog for a failed SNS share. The message resource id is passed to the constructor.
     */
    @SuppressLint("ValidFragment")
    public static class SNSPostFailureDialog extends  ThetaDialogFragment {

        private int messageLabelId;

        SNSPostFailureDialog(int messageLabelId){
            this.messageLabelId = messageLabelId;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setTitle(R.string.error);
            builder.setMessage(messageLabelId);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do not display any more.
                }
            });

            AlertDialog dialog = builder.create();
            // Both settings make the close button the only way to dismiss it: outside taps are
            // ignored, and setCancelable(false) on the fragment also blocks the back key.
            dialog.setCanceledOnTouchOutside(false);
            this.setCancelable(false);

            return dialog;
        }

    }

}
