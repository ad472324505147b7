package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Movie: the video button puts the camera in video mode and opens the movie screen, the shutter
 * starts capture "video", the recorded time counts up through the service's movie state callback,
 * and the second tap stops it, leaving the movie on the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieJobTest {

    @Test
    public void recordsAMovie() throws Exception {
        AppHost host = AppHost.start();
        CameraStandIn camera = host.camera();
        try {
            ShootingSteps.openMovieScreen(host);
            assertEquals("video", ShootingSteps.options(camera, "captureMode").get("captureMode").getAsString());

            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> ShootingSteps.recordedSeconds(host) >= 2, 10000);
            assertEquals("shooting", ShootingSteps.captureStatus(camera));

            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> host.current().getString(R.string.recording_finished).equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertTrue(ShootingSteps.files(camera).matches("VID_0001\\.MP4"));
            assertTrue(host.current().findViewById(R.id.btn_shutter).isEnabled());
        } finally {
            host.stop();
        }
    }
}
