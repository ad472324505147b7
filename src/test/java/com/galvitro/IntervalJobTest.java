package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.NumberPicker;

import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Interval shooting: the number of shots chosen in the settings goes to the camera with the
 * interval (captureInterval, captureNumber), the shutter starts capture "interval", the screen
 * counts the shots left from the camera's state, and when the camera has taken them the state
 * polling brings the screen back to standby with its end message; a second tap stops it sooner
 * (stopCapture).
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalJobTest {

    @Test
    public void shootsTheChosenNumberThenStandsBy() throws Exception {
        AppHost host = AppHost.start();
        CameraStandIn camera = host.camera();
        try {
            ShootingSteps.chooseCaptureMethod(host, R.string.timelapse_switch_name);
            host.current().findViewById(R.id.setting_row_timelapse_number).performClick();
            Dialog number = ShootingSteps.dialog(host);
            ((NumberPicker) number.findViewById(R.id.timelapse_number_picker)).setValue(2);
            ShootingSteps.ok(host, number);
            host.current().onBackPressed();
            host.runUntil(() -> host.current() instanceof IntervalActivity, 10000);
            host.settle(500, 10000);
            assertEquals(2, ShootingSteps.options(camera, "captureNumber").get("captureNumber").getAsInt());
            assertEquals(8, ShootingSteps.options(camera, "captureInterval").get("captureInterval").getAsInt());

            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> host.screen().contains(host.current().getString(R.string.remaining_number_is, 1)), 10000);
            assertEquals("shooting", ShootingSteps.captureStatus(camera));

            host.runUntil(() -> host.current().getString(R.string.timelapse_end).equals(ShadowToast.getTextOfLatestToast()), 20000);
            assertEquals("IMG_0002.JPG IMG_0001.JPG", ShootingSteps.files(camera));
            assertTrue(host.current() instanceof IntervalActivity);
            assertTrue(host.current().findViewById(R.id.mode_video).isEnabled());

            ShadowToast.reset();
            host.settle(1000, 10000);
            host.current().findViewById(R.id.btn_shutter).performClick();
            // Stopped once the screen shows the camera shooting.
            host.runUntil(() -> host.screen().contains(host.current().getString(R.string.remaining_number_is, 1)), 10000);
            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> host.current().getString(R.string.timelapse_end).equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertEquals("idle", ShootingSteps.captureStatus(camera));
            assertEquals("IMG_0003.JPG IMG_0002.JPG IMG_0001.JPG", ShootingSteps.files(camera));
        } finally {
            host.stop();
        }
    }
}
