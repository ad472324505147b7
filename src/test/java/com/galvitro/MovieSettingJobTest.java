/*
 * Opens the movie screen, then its settings screen, and changes three settings: the capture size,
 * the microphone gain and the stitching switch. It then reads the options back from host.camera()
 * and the stored size preference. Last it goes back and checks that the movie screen shows the new
 * size. Each step waits through host.runUntil or host.settle, because the camera requests finish
 * asynchronously on the Robolectric looper.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CompoundButton;

import com.galvitro.camera.settingvalue.AppVideoSize;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Movie settings: the size, microphone gain and in-camera stitching chosen are set on the camera
 * and kept in the movie preferences, and the movie screen shows the new size.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieSettingJobTest {

    @Test
    public void setsSizeGainAndStitchingOnTheCamera() throws Exception {
        AppHost host = AppHost.start();
        CameraStandIn camera = host.camera();
        try {
            ShootingSteps.openMovieScreen(host);
            host.current().findViewById(R.id.capture_setting).performClick();
            host.runUntil(() -> host.current() instanceof MovieSettingActivity, 10000);
            // Lets pending camera replies land before the screen is read; the size shown at first
            // is the v_high string.
            host.settle(500, 10000);
            assertTrue(host.screen().contains(host.current().getString(R.string.movie_size_v_high)));

            host.current().findViewById(R.id.setting_row_capture_size).performClick();
            // choose picks the item of the open choice dialog by its visible text.
            ShootingSteps.choose(host, host.current().getString(R.string.movie_size_v_low));
            host.current().findViewById(R.id.setting_row_mic_gain).performClick();
            ShootingSteps.choose(host, host.current().getString(R.string.text_mic_gain_low));
            ((CompoundButton) host.current().findViewById(R.id.setting_row_projection_type)
                    .findViewById(R.id.setting_list_switch)).toggle();
            // Gives the three camera requests time to finish before the options are read back.
            host.settle(500, 10000);

            // Reads only the named options; fileFormat comes back as a nested object, so the size
            // is checked as its width and height fields.
            JsonObject options = ShootingSteps.options(camera, "fileFormat", "_gain", "videoStitching");
            JsonObject format = options.getAsJsonObject("fileFormat");
            // Choosing v_low sets a 1920 x 960 file format on the camera.
            assertEquals(1920, format.get("width").getAsInt());
            assertEquals(960, format.get("height").getAsInt());
            // The low gain choice reaches the camera as "megavolume", and switching the stitching
            // row on gives "ondevice".
            assertEquals("megavolume", options.get("_gain").getAsString());
            assertEquals("ondevice", options.get("videoStitching").getAsString());
            // The size is kept by its AppVideoSize id; a default of -1 makes a missing key fail,
            // not read as a real id.
            assertEquals(AppVideoSize.QUALITY_V_LOW.getId(), host.current().getSharedPreferences("RICOH_THETA",
                    Context.MODE_PRIVATE).getInt("SHARED_PREFERENCE_KEY_MOVIE_IMAGE_SIZE", -1));

            host.current().onBackPressed();
            // After returning, the movie screen is expected to show the full_hd size text for the
            // chosen size, and the wait ends only when both hold.
            host.runUntil(() -> host.current() instanceof MovieActivity
                    && host.screen().contains(host.current().getString(R.string.movie_size_full_hd)), 10000);
        } finally {
            host.stop();
        }
    }
}
