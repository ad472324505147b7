package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Self-timer shooting: the capture method and the delay chosen in the shooting settings are set
 * on the camera (exposureDelay), the shutter starts the countdown, a second tap stops it
 * (_stopSelfTimer) and a shot that runs out ends on the taken picture.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfTimerJobTest {

    @Test
    public void countsDownStopsAndShoots() throws Exception {
        AppHost host = AppHost.start();
        CameraStandIn camera = host.camera();
        try {
            ShootingSteps.chooseCaptureMethod(host, R.string.self_timer_title);
            host.current().findViewById(R.id.setting_row_self_timer).performClick();
            // The delay list stays open when the screen is re-created, and sets the delay chosen.
            ShootingSteps.dialog(host);
            host.recreate();
            ListView delays = ((AlertDialog) host.dialog()).getListView();
            assertEquals(host.current().getString(R.string.self_timer_time, 5), delays.getAdapter().getItem(1).toString());
            delays.performItemClick(delays.getAdapter().getView(1, null, delays), 1, 1);
            host.settle(500, 10000);
            assertEquals(5, ShootingSteps.options(camera, "exposureDelay").get("exposureDelay").getAsInt());
            assertEquals(delays.getAdapter().getItem(1).toString(),
                    ((TextView) host.current().findViewById(R.id.self_timer_status)).getText().toString());
            host.current().onBackPressed();
            host.runUntil(() -> host.current() instanceof SelfTimerActivity, 10000);
            host.settle(500, 10000);
            assertTrue(host.screen().contains("5 sec"));

            // The countdown shows, and a second tap stops the camera's self-timer.
            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> "self-timer countdown".equals(ShootingSteps.captureStatus(camera))
                    && host.current().findViewById(R.id.self_timer_capture_progress_view).getVisibility() == View.VISIBLE, 5000);
            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> "idle".equals(ShootingSteps.captureStatus(camera))
                    && host.current().findViewById(R.id.self_timer_capture_progress_view).getVisibility() == View.GONE, 5000);
            // The app polls the camera's state each second. A poll that saw the countdown is
            // followed by one that sees it idle; the screen then reads the state again, and if
            // that read still says idle as the next shot starts, it cancels the new countdown.
            // Two quiet seconds let that pass before the next shot.
            host.settle(2500, 5000);
            assertEquals("", ShootingSteps.files(camera));

            // Left to run, the countdown ends on the picture taken.
            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> host.current() instanceof CameraSphereViewActivity, 20000);
            assertEquals("IMG_0001.JPG", ShootingSteps.files(camera));
        } finally {
            host.stop();
        }
    }
}
