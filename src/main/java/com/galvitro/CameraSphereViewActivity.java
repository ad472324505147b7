/*
 * Sphere viewer for an image on the camera, built on SphereViewBaseActivity. The file name arrives
 * in the SPHERE_IMAGE_FILENAME extra set by startView or startViewForResult, and both defer the
 * launch through onActivityStartListener while the app is in the background. In onStart the VR
 * button is wired to a view-mode dialog only on devices with head-tracking sensors. Analytics
 * events are tagged as coming from the camera, and the lights-out helpers pass the resolution view
 * only when the renderer uses one reduced texture.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.sphere.ScreenHelper;

public class CameraSphereViewActivity extends SphereViewBaseActivity {

    /**
     * Returned as the redirect destination after login, so a login started here comes back to this
     * viewer.
     */
    public static final String ACTIVITY_PATH = "sphere/cameraview";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_menu_sphereview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setCustomView(R.layout.sphereview_logo);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

    }

    @Override
    protected String getRedirectDestinationAfterLogin() {
        return ACTIVITY_PATH;
    }

    @Override
    public void onStart() {
        super.onStart();

        // With the sensor, the button opens the view-mode dialog and starts INVISIBLE, keeping its
        // layout space; without it the button is GONE and the field becomes null, so later
        // ScreenHelper calls receive null for it.
        btnHeaderVR = (ImageButton) findViewById(R.id.btn_vr_up);
        if (headTrackingManager.hasRequiredSensor()) {
            btnHeaderVR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeViewDialog dialog = new ChangeViewDialog();
                    dialog.showAllowingStateLoss(getFragmentManager());
                }
            });
            btnHeaderVR.setVisibility(View.INVISIBLE);
        } else {
            btnHeaderVR.setVisibility(View.GONE);
            btnHeaderVR = null;
        }

        // The post status area starts hidden here.
        postStatusArea.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the viewer now when the app is in the foreground; otherwise it stores a listener in
     * the shared onActivityStartListener field, replacing any launch still pending.
     */
    public static void startView(final Activity activity, final String fileName) {
        if(isApplicationForeground(activity)) {
            startViewSphereViewActivity(activity, fileName);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewSphereViewActivity(activity, fileName);
                }
            };
        }
    }

    private static void startViewSphereViewActivity(Activity activity, String fileName) {

        final Intent intent = new Intent(activity, CameraSphereViewActivity.class);
        // ACTION_VIEW plus the file name extra are what this screen receives; the extra key must
        // match the one read on the receiving side.
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("SPHERE_IMAGE_FILENAME", fileName);

        activity.startActivity(intent);
    }

    /**
     * Same deferral as startView, but the launch goes through startActivityForResult, so the
     * caller later receives a result tagged with requestCode.
     */
    public static void startViewForResult(final Activity activity, final String fileName, final int requestCode) {
        if(isApplicationForeground(activity)) {
            startViewSphereViewActivityForResult(activity, fileName, requestCode);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewSphereViewActivityForResult(activity, fileName, requestCode);
                }
            };
        }
    }

    private static void startViewSphereViewActivityForResult(Activity activity, String fileName, int requestCode) {

        final Intent intent = new Intent(activity, CameraSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("SPHERE_IMAGE_FILENAME", fileName);

        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    void makeAnalysticTrackAddInvoker(Context context, String category, String action, String invoker) {
        GoogleAnalyticsTracking.track(context, category, action, invoker+" from camera");
    }

    protected void initLightsOutMode() {
        // The resolution view is passed only when the renderer uses a single texture that is
        // reduced; otherwise ScreenHelper receives null for it.
        ScreenHelper.initScreenMode(this, currentStatus, postStatusArea, btnHeaderVR, glView, ((!renderer.isMultiTexture() && renderer.isTextureReduction())? resolution : null), animeFadeout);
    }

    @Override
    protected void setLightsOutMode(boolean on) {
        // Same choice of resolution view as initLightsOutMode, plus the bottom bar, the requested
        // on/off state and whether head tracking has started.
        ScreenHelper.setScreenMode(this, currentStatus, postStatusArea, btnHeaderVR, glView, ((!renderer.isMultiTexture() && renderer.isTextureReduction())? resolution : null), animeFadeout,
            bottomBar, on, headTrackingManager.isStarted());
    }

}
