/*
 * Shows a gallery photo in the sphere viewer, with no menu and a logo in place of the toolbar
 * title. It shows the VR button only when head tracking has its sensor, and passes those views to
 * ScreenHelper for lights-out mode. The static starter opens it for a result and logs an analytics
 * event.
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

import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.view.sphere.ScreenHelper;

public class GallerySphereViewActivity extends SphereViewBaseActivity {

    /**
     * Returned after login as the place to come back to.
     */
    public static final String ACTIVITY_PATH = "sphere/galleryview";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_no_menu_sphereview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_sphere);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setCustomView(R.layout.sphereview_logo);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
    }

    @Override
    protected String getRedirectDestinationAfterLogin() {
        return ACTIVITY_PATH;
    }

    @Override
    public void onStart() {
        super.onStart();
        btnHeaderVR = (ImageButton) findViewById(R.id.btn_vr_up);
        // The VR button is wired only when head tracking has its sensor and starts invisible.
        // Otherwise it is removed and set to null, so the lights-out helpers get a null button.
        if (headTrackingManager.hasRequiredSensor()) {
            btnHeaderVR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ChangeViewDialog().showAllowingStateLoss(getFragmentManager());
                }
            });
      btnHeaderVR.setVisibility(View.INVISIBLE);
        } else {
      btnHeaderVR.setVisibility(View.GONE);
            btnHeaderVR = null;
        }
      // The status area starts hidden.
      postStatusArea.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public static void startViewWithGallery(Activity activity, String photoPath) {
        Intent intent = new Intent(activity, GallerySphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("SPHERE_IMAGE_FILENAME", photoPath);
        // Request code 3; the analytics event below is logged right after the launch, whatever the
        // result.
        activity.startActivityForResult(intent, 3);
        GoogleAnalyticsTracking.track(activity.getApplicationContext(), "uiAction", "view_photo_from_photos", "success");
  }

  @Override
  void makeAnalysticTrackAddInvoker(Context context, String category, String action, String label) {
    // Adds " from gallery" to the label so these events can be told apart from other viewers.
    GoogleAnalyticsTracking.track(context, category, action, label + " from gallery");
  }

  protected void initLightsOutMode() {
    // The reduced resolution is passed only when the renderer uses a single texture with texture
    // reduction; otherwise null.
    ScreenHelper.initScreenMode(this, currentStatus, postStatusArea, btnHeaderVR, glView,
        (!renderer.isMultiTexture() && renderer.isTextureReduction()) ? resolution : null, animeFadeout);
  }

  @Override
  protected void setLightsOutMode(boolean isOn) {
    ScreenHelper.setScreenMode(this, currentStatus, postStatusArea, btnHeaderVR, glView,
        (!renderer.isMultiTexture() && renderer.isTextureReduction()) ? resolution : null, animeFadeout,
        bottomBar,
        isOn, headTrackingManager.isStarted());
  }
}
