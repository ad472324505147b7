package com.galvitro.opengl;

import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sight's matrices: which part of the sphere is in front, and how much of it is seen.
 */
@RunWith(RobolectricTestRunner.class)
public class SightPositionTest {

    /**
     * The sphere meshes put u = 0.5 (the image center) on +z, u = 0.75 on -x and the top on +y.
     */
    @Test
    public void yawAndPitchBringThatPartOfTheImageInFront() {
        SightPosition sight = new SightPosition();
        sight.updateCameraAngleAndPosition();
        assertInFront(sight, 0f, 0f, 1f);
        // The second pane of the two-pane view looks the other way, at the seam.
        assertInFront(sight.getAnotherSight(180), 0f, 0f, -1f);

        sight.setYaw(90f);
        sight.updateCameraAngleAndPosition();
        assertInFront(sight, -1f, 0f, 0f);

        sight.setYaw(0f);
        sight.setPitch(90f);
        sight.updateCameraAngleAndPosition();
        assertInFront(sight, 0f, 1f, 0f);
    }

    @Test
    public void headTrackingTurnsFromTheViewItStartedAt() {
        SightPosition sight = new SightPosition();
        sight.setYaw(30f);
        sight.initPosition();
        sight.updateYaw(350f);
        assertEquals(20f, sight.getYaw(), 1e-4f);
        // The sensor gives pitch in [0, 360): 300 is 60 degrees down.
        sight.setPitch(300f);
        assertEquals(-60f, sight.getPitch(), 1e-4f);
    }

    @Test
    public void turningTheDeviceKeepsTheScaleOfThePicture() {
        SightPosition sight = new SightPosition();
        sight.updateCameraAngleAndPosition();
        float[] portrait = new float[16];
        float[] landscape = new float[16];
        sight.fillPerspective(portrait, 1920, 1080, 1920, 0.1f, 100f);
        sight.fillPerspective(landscape, 1920, 1920, 1080, 0.1f, 100f);
        // In portrait the 120-degree view spans the height.
        assertEquals(1f / Math.tan(Math.toRadians(60)), portrait[5], 1e-5);
        // Pixels per unit of the image plane are the same in both.
        assertEquals(portrait[5] * 1920 / 2, landscape[5] * 1080 / 2, 1e-2);
        assertEquals(portrait[0] * 1080 / 2, landscape[0] * 1920 / 2, 1e-2);
    }

    private static void assertInFront(SightPosition sight, float x, float y, float z) {
        float[] view = new float[16];
        sight.fillSight(view);
        float[] eye = new float[4];
        Matrix.multiplyMV(eye, 0, view, 0, new float[]{x, y, z, 1f}, 0);
        assertEquals(0f, eye[0], 1e-5f);
        assertEquals(0f, eye[1], 1e-5f);
        assertEquals(-1f, eye[2], 1e-5f);
    }
}
