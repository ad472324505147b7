/*
 * Switches the sphere screen between full-screen and normal display. It sets window flags,
 * animates each overlay (toolbar, post-status area, VR button, resolution label, bottom bar) in or
 * out over DURATION_TAP ms, then resizes the GL view. Every setScreenMode overload and
 * initScreenMode runs in the same order: setWindowMode first, then the slide helpers, then
 * getFullscreenLayoutParams, which reads the FLAG_FULLSCREEN just set. The ShareStatus value
 * decides per view whether full-screen applies; while Sharing, the window and toolbar stay in
 * normal mode and the bottom bar is hidden. setLogoPosition is separate: it sizes a spacer so the
 * toolbar logo is centered.
 */
package com.galvitro.view.sphere;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.galvitro.R;
import com.galvitro.movie.MovieController;
import com.galvitro.sphere.ShareStatus;

public class ScreenHelper {

    /**
     * Milliseconds shared by every slide, the toolbar animation and the delay before the
     * resolution label hides, so they all end together.
     */
    private static final int DURATION_TAP = 200;

    private ScreenHelper() {
    }

    /**
     * ステータスマネージャ
     * @param activity
     * @param shareStatus
     * @param layoutPostStatusArea
     * @param glView
     * @param tvResolutionInfo
     * @param animeFadeout
     * @param bottomBar
     * @param isFullScreen
     * @param vrMode
     */
    public static void setScreenMode(AppCompatActivity activity, ShareStatus shareStatus,
                                        View layoutPostStatusArea, View glView,
                                        final TextView tvResolutionInfo, final Animation animeFadeout,
                                        View bottomBar,
                                        boolean isFullScreen, boolean vrMode) {
        // The layout must contain toolbar_sphere, since its height is read below without a null
        // check. getHeight is 0 before the first layout pass, and in that case the post-status
        // area slides to y 0.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_sphere);

        // This must come before getFullscreenLayoutParams, which decides the GL view's top margin
        // from the FLAG_FULLSCREEN set or cleared here.
        setWindowMode(shareStatus, activity.getWindow(), isFullScreen, vrMode);

        Resources res = activity.getResources();
        slideToolbarTo(shareStatus, (Toolbar) activity.findViewById(R.id.toolbar_sphere), isFullScreen);
        // The area slides in to y = toolbar height, so it sits just below the toolbar.
        slidePostStatusAreaTo(shareStatus, layoutPostStatusArea, toolbar.getHeight(), isFullScreen);
        slideResolutionTo(shareStatus, tvResolutionInfo, animeFadeout, isFullScreen);
        slideBottomBarTo(shareStatus, bottomBar, res, isFullScreen);

        // In VR mode the GL view is enlarged to also cover the navigation bar area.
        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(activity, vrMode));

    }

    /**
     * ステータスマネージャ
     * @param activity
     * @param shareStatus
     * @param layoutPostStatusArea
     * @param buttonVR
     * @param glView
     * @param tvResolutionInfo
     * @param animeFadeout
     * @param bottomBar
     * @param isFullScreen
     * @param vrMode
     */
    public static void setScreenMode(Activity activity, ShareStatus shareStatus,
                                        View layoutPostStatusArea, View buttonVR, View glView,
                                        final TextView tvResolutionInfo, final Animation animeFadeout,
                                        View bottomBar,
                                        boolean isFullScreen, boolean vrMode) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_sphere);

        setWindowMode(shareStatus, activity.getWindow(), isFullScreen, vrMode);

        Resources res = activity.getResources();
        slideToolbarTo(shareStatus, toolbar, isFullScreen);
        slidePostStatusAreaTo(shareStatus, layoutPostStatusArea, toolbar.getHeight(), isFullScreen);
        // The VR button uses the same slot below the toolbar as the post-status area. In normal
        // mode only one of them slides in: the VR button for ShowSphere or Cancel, the post-status
        // area for any other status.
        slideVrButtonTo(shareStatus, buttonVR, toolbar.getHeight(), isFullScreen);
        slideResolutionTo(shareStatus, tvResolutionInfo, animeFadeout, isFullScreen);
        slideBottomBarTo(shareStatus, bottomBar, res, isFullScreen);

        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(activity, vrMode));

    }

    /**
     * Movie用のステータスマネージャ
     * @param activity
     * @param glView
     * @param movieController
     * @param isFullScreen
     * @param vrMode
     */
    public static void setScreenMode(Activity activity, View glView, MovieController movieController,
                                     boolean isFullScreen, boolean vrMode) {

        Resources res = activity.getResources();

        // The status is fixed at ShowSphere, so Sharing never overrides full-screen here. The
        // movie controller panel takes the bottom bar's role.
        setWindowMode(ShareStatus.ShowSphere, activity.getWindow(), isFullScreen, vrMode);
        slideToolbarTo(ShareStatus.ShowSphere, (Toolbar) activity.findViewById(R.id.toolbar_sphere), isFullScreen);
        slideBottomBarTo(ShareStatus.ShowSphere, movieController.getControllerPanel(), res, isFullScreen);

        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(activity, vrMode));

    }

    /**
     * 初期時のステータスマネージャ
     * @param activity
     * @param shareStatus
     * @param layoutPostStatusArea
     * @param buttonVR
     * @param glView
     * @param tvResolutionInfo
     * @param animeFadeout
     */
    public static void initScreenMode(Activity activity, ShareStatus shareStatus,
                                         View layoutPostStatusArea, View buttonVR, View glView,
                                         final TextView tvResolutionInfo, final Animation animeFadeout) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_sphere);

        // The starting state is full-screen without VR. The window gets FLAG_FULLSCREEN and every
        // overlay slides out.
        boolean isFullScreen = true;
        boolean vrMode = false;

        setWindowMode(shareStatus, activity.getWindow(), isFullScreen, vrMode);

        Resources res = activity.getResources();
        slideToolbarTo(shareStatus, (Toolbar) activity.findViewById(R.id.toolbar_sphere), isFullScreen);
        slidePostStatusAreaTo(shareStatus, layoutPostStatusArea, toolbar.getHeight(), isFullScreen);
        slideVrButtonTo(shareStatus, buttonVR, toolbar.getHeight(), isFullScreen);
        slideResolutionTo(shareStatus, tvResolutionInfo, animeFadeout, isFullScreen);

        // The GL view is laid out under the navigation bar.
        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(activity, true));

    }

    /***
     * set fullscren
     * This makes the screen watchable even if it is in VR mode.
     */
    private static void setWindowMode(ShareStatus shareStatus, Window window, boolean checkIsFullScreen, boolean vrMode) {

        boolean isFullScreen = checkIsFullScreen;

        // Sharing forces normal display even when full-screen is requested, and the toolbar and VR
        // button use the same rule.
        if (isFullScreen && !shareStatus.equals(ShareStatus.Sharing)) {
            // Update to full-screen display
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (vrMode) {
                // The navigation bar is hidden only in VR mode. Outside VR mode the system UI
                // visibility is left as it was.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } else {
            // Update to non-full screen display
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 0 clears the hide-navigation flag set above, so the navigation bar comes back.
            window.getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Slide toolbar.
     *
     * @param toolbar ActionBar.
     * @param checkIsFullScreen     If {@code TRUE} hide toolbar, otherwise show toolbar.
     */
    private static void slideToolbarTo(ShareStatus shareStatus, final Toolbar toolbar, boolean checkIsFullScreen) {
        if (toolbar != null) {

            boolean isFullScreen = checkIsFullScreen;

            // translationY(-getBottom()) moves the toolbar up by its laid-out bottom coordinate,
            // so its bottom edge ends at y 0. For example, a toolbar at top 0 that is 168 px tall
            // moves by -168. getBottom ignores translation, so hiding twice lands at the same
            // spot.
            if (isFullScreen && !shareStatus.equals(ShareStatus.Sharing)) {
                // Hide action bar.

                toolbar.animate()
                        .translationY(-toolbar.getBottom())
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // INVISIBLE keeps the toolbar's space in the layout, so other
                                // views do not shift when it hides.
                                toolbar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        })
                        .setDuration(DURATION_TAP)
                        .start();
            } else {
                // Show action bar.

                toolbar.animate()
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Made visible when the animation starts so the toolbar can be
                                // seen sliding back down from its hidden offset.
                                toolbar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {}

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        })
                        .setDuration(DURATION_TAP)
                        .start();
            }
        }
    }

    /***
     * Status area slide
     * @param shareStatus
     * @param layoutPostStatusArea
     * @param heightToolbar
     * @param isFullScreen
     */
    private static void slidePostStatusAreaTo(ShareStatus shareStatus, View layoutPostStatusArea, float heightToolbar, boolean isFullScreen) {
        if (layoutPostStatusArea != null) {
            // Unlike the toolbar, this area hides in full-screen even while Sharing.
            if (isFullScreen) {
                // Slides from its current y to minus its own height, just above the top edge.
                slideOut(layoutPostStatusArea, layoutPostStatusArea.getY(), -layoutPostStatusArea.getHeight());
            } else {
                // In normal mode the area stays where it is for ShowSphere and Cancel, which
                // leaves the slot to the VR button.
                if (!shareStatus.equals(ShareStatus.ShowSphere) && !shareStatus.equals(ShareStatus.Cancel)) {
                    slideIn(layoutPostStatusArea, layoutPostStatusArea.getY(), heightToolbar);
                }
            }
        }
    }

    /**
     * Slide vrButton.
     *
     * @param shareStatus
     * @param buttonVR     VR button.
     * @param heightToolbar Height of toolbar Button display position
     * @param isFullScreen  If {@code TRUE} hide vrButton, otherwise show vrButton.
     */
    private static void slideVrButtonTo(ShareStatus shareStatus, View buttonVR, float heightToolbar, boolean isFullScreen) {
        if (buttonVR != null) {
            if (isFullScreen && !shareStatus.equals(ShareStatus.Sharing)) {
                // Hide button.
                slideOut(buttonVR, buttonVR.getY(), -buttonVR.getHeight());
            } else {
                // Show button only while showing the sphere or after cancel.
                if (shareStatus.equals(ShareStatus.ShowSphere) || shareStatus.equals(ShareStatus.Cancel)) {
                    slideIn(buttonVR, buttonVR.getY(), heightToolbar);
                }
            }
        }
    }

    /**
     * Slide resolution.
     *
     * @param shareStatus
     * @param tvResolutionInfo     Resolution display.
     * @param animeFadeout Resolution display animation.
     * @param isFullScreen  If {@code TRUE} hide at view bottom, otherwise show at view bottom.
     */
    private static void slideResolutionTo(ShareStatus shareStatus, final TextView tvResolutionInfo, final Animation animeFadeout, boolean isFullScreen) {
        if (tvResolutionInfo != null) {
            if (isFullScreen) {
                // Handler() binds to the calling thread's looper, so this must run on a thread
                // with one, such as the main thread. The delay equals DURATION_TAP, so the label
                // disappears once the slides finish.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling the fade first stops it from running on a label that is
                        // already hidden.
                        animeFadeout.cancel();
                        tvResolutionInfo.setVisibility(View.INVISIBLE);
                    }
                }, DURATION_TAP);
            } else {
                // Each switch to normal mode shows the label and restarts the fade from the
                // beginning.
                tvResolutionInfo.setVisibility(View.VISIBLE);
                tvResolutionInfo.startAnimation(animeFadeout);
            }
        }
    }

    /**
     * Slide bottomBar.
     *
     * @param shareStatus
     * @param bottomBar     Bottom bar.
     * @param res   Resources of root activity.
     * @param isFullScreen   If {@code TRUE} hide bottom bar, otherwise show bottom bar.
     */
    private static void slideBottomBarTo(ShareStatus shareStatus, View bottomBar, Resources res, boolean isFullScreen) {
        if (bottomBar != null) {
            // Start and end positions below are absolute y values in pixels, measured from this
            // screen height.
            int screenHeight = res.getDisplayMetrics().heightPixels;

            // Sharing hides the bar whatever isFullScreen says.
            if (shareStatus.equals(ShareStatus.Sharing)) {
                // With a 1920 px screen and a 150 px bar, it slides from 1770 to 1920, just below
                // the bottom edge.
                slideOut(bottomBar, screenHeight - bottomBar.getHeight(), screenHeight);
            } else {
                if (isFullScreen) {
                    slideOut(bottomBar, screenHeight - bottomBar.getHeight(), screenHeight);
                } else {
                    // The resting position also subtracts the status bar height. With 1920 px, a
                    // 150 px bar and a 75 px status bar it slides up from 1920 to 1695.
                    slideIn(bottomBar, screenHeight, screenHeight - bottomBar.getHeight() - ScreenUtil.getStatusBarHeight(res));
                }
            }
        }
    }

    /**
     * Show view using animation.
     *
     * @param view View.
     * @param srcY start position.
     * @param destY end position.
     */
    private static void slideIn(final View view, float srcY, float destY) {

        // Animating View.Y sets an absolute position (top plus translation), which lets callers
        // start a view off-screen at any y.
        final ObjectAnimator animeSlideIn = ObjectAnimator.ofFloat
                (view, View.Y, new float[]{srcY, destY});
        animeSlideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at the start so the view can be seen while it moves in.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        animeSlideIn.setDuration(DURATION_TAP);
        animeSlideIn.start();
    }

    /**
     * Hide view using animation.
     *
     * @param view View.
     * @param srcY start position.
     * @param destY end position.
     */
    private static void slideOut(final View view, float srcY, float destY) {

        final ObjectAnimator animeSlideOut = ObjectAnimator.ofFloat
                (view, View.Y, new float[]{srcY, destY});
        animeSlideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only after the move ends, so the slide can be seen. INVISIBLE keeps the
                // view's layout space.
                view.setVisibility(View.INVISIBLE);
            }
        });
        animeSlideOut.setDuration(DURATION_TAP);
        animeSlideOut.start();
    }

    /**
     * Stabilize logo display position (put in center)
     *
     * @param activity Activity showing the logo.
     */
    public static void setLogoPosition(Activity activity) {
        // Display width in pixels, which sets where the screen's center is.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthDisplay = size.x;

        View logo = activity.findViewById(R.id.logo);
        int[] logoLocation = new int[2];
        logo.getLocationInWindow(logoLocation);
        // getWidth is 0 before layout, so this must run after the logo has been laid out.
        int widthLogo = logo.getWidth();

        View toolbar = activity.findViewById(R.id.toolbar_base);
        int leftToolbar = toolbar.getLeft();
        View logoSpace = activity.findViewById(R.id.logo_space);
        ViewGroup.LayoutParams logoSpaceParams = logoSpace.getLayoutParams();
        // Spacer width = half the display, minus the toolbar's left offset, minus half the logo
        // (integer division). Example: 1080 px display, toolbar left 0, 200 px logo gives 540 - 0
        // - 100 = 440 px, which puts the logo's center at 540.
        logoSpaceParams.width = widthDisplay / 2 - leftToolbar - widthLogo / 2;
        logoSpace.setLayoutParams(logoSpaceParams);
    }

}
