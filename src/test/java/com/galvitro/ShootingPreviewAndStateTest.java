package com.galvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.galvitro.opengl.FullScreenPreviewRenderer;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shooting screen's live preview (the service reads the camera's MJPEG stream and hands each
 * JPEG frame to the panorama view or, in full-screen mode, to FullScreenPreviewRenderer, whose
 * GL drawing Robolectric cannot run), and the state polling that makes the screens follow what is
 * done on the camera itself: its mode switched to video, a recording started and stopped there.
 */
@RunWith(RobolectricTestRunner.class)
public class ShootingPreviewAndStateTest {

    @Test
    public void previewFramesReachTheViewsAndScreensFollowTheCamera() throws Exception {
        AppHost host = AppHost.start();
        CameraStandIn camera = host.camera();
        try {
            host.launch();
            host.runUntil(() -> host.current() instanceof ShootingActivity, 30000);
            Object panorama = host.current().findViewById(R.id.equi_preview_surfaceview);
            host.runUntil(() -> ReflectionHelpers.getField(panorama, "bitmapBuffer") != null, 10000);
            assertNotNull((Bitmap) ReflectionHelpers.getField(panorama, "bitmapBuffer"));

            // Full screen: the renderer is handed the camera's JPEG frames, one after another.
            host.current().findViewById(R.id.preview_switch).performClick();
            FullScreenPreviewRenderer renderer = ReflectionHelpers.getField(host.current(), "fullScreenPreviewRenderer");
            host.runUntil(() -> ReflectionHelpers.getField(renderer, "frameData") != null, 10000);
            byte[] first = ReflectionHelpers.getField(renderer, "frameData");
            assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(first, 2));
            host.runUntil(() -> ReflectionHelpers.getField(renderer, "frameData") != first, 5000);

            // The camera is switched to video on the camera: the movie screen opens.
            JsonObject video = new JsonObject();
            video.addProperty("captureMode", "video");
            JsonObject set = new JsonObject();
            set.add("options", video);
            camera.execute("camera.setOptions", set);
            host.runUntil(() -> host.current() instanceof MovieActivity, 15000);
            host.settle(500, 10000);

            // A recording started on the camera shows with its time; stopped there, it ends.
            camera.execute("camera.startCapture", new JsonObject());
            host.runUntil(() -> ShootingSteps.recordedSeconds(host) >= 2, 15000);
            camera.execute("camera.stopCapture", new JsonObject());
            host.runUntil(() -> host.current().getString(R.string.recording_finished).equals(ShadowToast.getTextOfLatestToast()), 15000);
            assertEquals("VID_0001.MP4", ShootingSteps.files(camera));
            assertTrue(host.current().findViewById(R.id.btn_shutter).isEnabled());
        } finally {
            host.stop();
        }
    }
}
