/*
 * Measures system bar sizes and builds layout params that make a view cover the whole screen.
 * getFullscreenLayoutParams combines the others: it checks for a navigation bar by the absence of
 * hardware Back and Home keys, reads FLAG_FULLSCREEN from the window, and in VR mode enlarges the
 * view past its parent by the navigation bar's height on the side where that bar sits.
 */
package com.galvitro.view.sphere;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ScreenUtil {

    private ScreenUtil() {
    }

    /***
     * get statusBarBeight
     * @param res
     * @return
     */
    public static int getStatusBarHeight(Resources res) {
        int result = 0;
        // The platform dimen is looked up by name, and a resource id of 0 means it was not found.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = res.getDimensionPixelSize(resourceId);
        } else {
            DisplayMetrics dm = res.getDisplayMetrics();
            // Fallback of 25 dp rounded up to whole pixels. At density 3.0 this gives 75 px.
            result = (int) Math.ceil(25 * dm.density);
        }
        return result;
    }

    /***
     * get navigation bar height
     * @param res
     * @return
     */
    private static int getNavigationBarHeight(Resources res) {
        int result = 0;
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = res.getDimensionPixelSize(resourceId);
        } else {
            DisplayMetrics dm = res.getDisplayMetrics();
            // Fallback of 48 dp, so density 2.0 gives 96 px.
            result = (int) Math.ceil(48 * dm.density);
        }
        return result;
    }

    /**
     * make fullscreen
     * @param activity
     * @param vrMode If true, the layout is extended under the navigation bar
     * @return RelativeLayout LayoutParams covering the screen
     */
    public static ViewGroup.LayoutParams getFullscreenLayoutParams(Activity activity, boolean vrMode) {
        RelativeLayout.LayoutParams params = null;

        boolean hasNavi = hasNavigationBar();
        int flags = activity.getWindow().getAttributes().flags;
        // True when the window lacks FLAG_FULLSCREEN, meaning the status bar is showing.
        boolean hasActionBar = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;

        // With neither bar present, the view simply fills its parent.
        if( hasNavi || hasActionBar ){
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int naviSize = hasNavi ? getNavigationBarHeight(activity.getResources()) : 0;
            boolean isNaviBottom = isNavigationBarOnBottom(activity.getResources());
            // The navigation bar's size is added only in VR mode, and only on the side where that
            // bar is.
            int naviMarginR = (vrMode && !isNaviBottom) ? naviSize : 0;
            int naviMarginB = (vrMode && isNaviBottom) ? naviSize : 0;
            // Example: 1080x1920 metrics, a 126 px bottom navigation bar and VR on give 1080x2046.
            params = new RelativeLayout.LayoutParams(dm.widthPixels + naviMarginR, dm.heightPixels + naviMarginB);
            int top = hasActionBar ? -getStatusBarHeight(activity.getResources()) : 0;
            // The negative top margin (minus the status bar height when it shows) pulls the view
            // up behind the status bar. The negative right or bottom margin lets the view run past
            // its parent's edge by the navigation bar's size.
            params.setMargins(0, top, -naviMarginR, -naviMarginB);
        }else{
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        return params;
    }

    /**
     * check if optional hardware key available
     * @return
     */
    private static boolean hasNavigationBar() {
        // A navigation bar is assumed when the device has neither a hardware Back key nor a
        // hardware Home key.
        return !(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) ||
                KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME));
    }

    /**
     * decide if navigation bar is placed on the bottom
     * @param res
     * @return
     */
    private static boolean isNavigationBarOnBottom(Resources res) {
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        boolean isSmallestWidthLargerThan600 = config.smallestScreenWidthDp >= 600;
        boolean isLandscape = dm.widthPixels > dm.heightPixels;
        // The bar is on the bottom for any screen with a smallest width of at least 600 dp, or in
        // portrait. Otherwise it is on the right: a 700 dp tablet in landscape gives true, and a
        // 411 dp phone in landscape gives false.
        return isSmallestWidthLargerThan600 || !isLandscape;
    }

}
