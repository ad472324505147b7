package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitro.lib.ThetaController;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Composite shooting, which the S offers from firmware 01.60: the shooting time and output
 * interval go to the camera, the shutter starts capture "composite" and a second tap stops it;
 * the state polling then brings the screen back to standby with its end message.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositeJobTest {

    @Test
    public void startsAndStopsComposite() throws Exception {
        CameraStandIn camera = new CameraStandIn(ThetaController.THETA_MODEL_NAME, "01.82", null);
        AppHost host = AppHost.start(camera);
        try {
            ShootingSteps.chooseCaptureMethod(host, R.string.capture_method_composite);
            host.current().onBackPressed();
            host.runUntil(() -> host.current() instanceof CompositeActivity, 10000);
            host.settle(500, 10000);
            JsonObject options = ShootingSteps.options(camera, "_compositeShootingTime", "_compositeShootingOutputInterval");
            assertEquals(600, options.get("_compositeShootingTime").getAsInt());
            assertEquals(60, options.get("_compositeShootingOutputInterval").getAsInt());

            host.current().findViewById(R.id.btn_shutter).performClick();
            // Stopped once the service's state polling has seen the camera shooting.
            host.runUntil(() -> host.screen().contains(host.current().getString(R.string.capturing_composite_view_title))
                    && "shooting".equals(ShootingSteps.polledCaptureStatus())
                    && camera.state().getAsJsonObject("state").get("_compositeShootingElapsedTime").getAsInt() > 0, 10000);

            host.current().findViewById(R.id.btn_shutter).performClick();
            host.runUntil(() -> host.current().getString(R.string.composite_end).equals(ShadowToast.getTextOfLatestToast()), 15000);
            assertEquals("idle", ShootingSteps.captureStatus(camera));
            assertTrue(host.current() instanceof CompositeActivity);
            assertTrue(host.current().findViewById(R.id.mode_video).isEnabled());
        } finally {
            host.stop();
        }
    }
}
