/*
 * Sphere viewer variant used for items shared from other apps. It is started in a fresh task with
 * the image path as an extra. onCreate either shows a re-share dialog when the base status is
 * Failure, or marks the status as Sharing, switches network, and then opens the post screen if
 * logged in or the login flow if not. Several base behaviours are changed: the VR button is hidden
 * and its field cleared, no options menu is shown, analytics labels get a suffix, and most
 * activity results end by finishing this screen.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.galvitro.sphere.ShareStatus;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.view.sphere.ScreenHelper;

/**
 * The Sphere view activity of the external application.
 */
public class ExternalApplicationSphereViewActivity extends SphereViewBaseActivity {

    /**
     * Set only after finish() has run, and checked right after super.onCreate, so setup is skipped
     * when the activity is already finishing.
     */
    private boolean isFinished = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_menu_sphereview);
        if( !isFinished ) {
            // A previous failed share leaves the screen touchable and offers a retry dialog
            // instead of starting a new share.
            if (currentStatus.equals(ShareStatus.Failure)) {
                untouchable = false;
                ReShareDialog rePostDialog = new ReShareDialog();
                rePostDialog.show(getFragmentManager(), null);
            } else {
                currentStatus = ShareStatus.Sharing;
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        if (isLoggedIn()) {
                            Intent intentFrom = getIntent();
                            String imageFileName = intentFrom.getStringExtra("SPHERE_IMAGE_FILENAME");
                            // startView sets only the image extra, so this value is null when the
                            // screen is opened through it.
                            String thumbFileName = intentFrom.getStringExtra("EXTRA_NAME_THUMB_FILE_NAME");
                            PostActivity.startView(ExternalApplicationSphereViewActivity.this, imageFileName,thumbFileName, false);
                        } else {
                            // Not logged in: the login flow starts instead, and after login the
                            // route from getRedirectDestinationAfterLogin identifies this screen.
                            postUtil.startLoginActivity(file);
                        }
                    }
                });
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setCustomView(R.layout.sphereview_logo);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    protected String getRedirectDestinationAfterLogin() {
        return "sphere/externalappview";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The button is hidden and the field is then cleared, so setLightsOutMode passes null for
        // it to ScreenHelper.
        btnHeaderVR = (ImageButton) findViewById(R.id.btn_vr_up);
        btnHeaderVR.setVisibility(View.GONE);
        btnHeaderVR = null;
    }

    @Override
    public void finish() {

        super.finish();

        // Set after super.finish so the onCreate guard sees it.
        isFinished = true;

    }

    public static void startView(final Activity activity, String imageFilePath) {
        Intent intent = new Intent(activity, ExternalApplicationSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK together with CLEAR_TASK starts the viewer in a task cleared of any earlier
        // activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SPHERE_IMAGE_FILENAME",imageFilePath);
        activity.startActivity(intent);
    }
    @Override
    void makeAnalysticTrackAddInvoker(Context context, String category, String action, String label) {
        // A fixed suffix is added so events from this entry point can be told apart. Example:
        // "share" is sent as "share" followed by the suffix.
        label += " from THETA PLUS";
        GoogleAnalyticsTracking.track(context, category, action, label);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1: OK hands the result to the base class; anything else closes the screen.
        // Request code 8: the screen closes only if the user is still not logged in. Any other
        // code is passed to the base class and the screen then closes.
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    Log.d("EXT onActivityResult", "POST RESULT OK");
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d("EXT onActivityResult", "POST RESUT NOT OK");
                    finish();
                }
                break;
            case 8:
                if (!isLoggedIn()) {
                    Log.d("EXT onActivityResult","REQUEST_CODE_LOGINSTART: is not login");
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                finish();
                Log.d("EXT onActivityResult", "OTHER requestCode:" + requestCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    protected void setLightsOutMode(boolean isFullscreen) {
        // The resolution is passed only when the renderer uses a single texture and that texture
        // is reduced; otherwise null is passed.
        ScreenHelper.setScreenMode(this, currentStatus, postStatusArea, btnHeaderVR, glView, (renderer.isMultiTexture() || !renderer.isTextureReduction()) ? null : resolution, animeFadeout, bottomBar, isFullscreen, headTrackingManager.isStarted());
    }

}
