package com.galvitro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Conversions between positions of an equirectangular image (0 to 1 across and down) that the
 * little planet and the tilt correction rest on.
 */
public class CoordinateUtilTest {

    @Test
    public void tiltMatrixTurnsTheSphereAboutItsHorizontalAxis() {
        Matrix3 none = CoordinateUtil.getTiltMatrixStrict(0, 0);
        assertPosition(0.3, 0.2, CoordinateUtil.getSourcePositionForTilt(new Vector2(0.3, 0.2), none));

        // Pitch 180 turns about the horizon point at u = 0.25: the top comes from the bottom row
        // and the horizon at u = 0 from u = 0.5.
        Matrix3 upsideDown = CoordinateUtil.getTiltMatrixStrict(180, 0);
        assertEquals(1.0, CoordinateUtil.getSourcePositionForTilt(new Vector2(0.1, 0.0), upsideDown).getY(), 1e-6);
        assertPosition(0.5, 0.5, CoordinateUtil.getSourcePositionForTilt(new Vector2(0.0, 0.5), upsideDown));
        assertPosition(0.25, 0.5, CoordinateUtil.getSourcePositionForTilt(new Vector2(0.25, 0.5), upsideDown));
    }

    @Test
    public void littlePlanetPutsTheTopInTheCenterAndTheHorizonOnACircle() {
        float skyRatio = 4f;
        assertEquals(0.0, CoordinateUtil.getSourcePositionForLittlePlanet(new Vector2(0.5, 0.5), skyRatio).getY(), 1e-9);
        // At 1 / skyRatio from the center lies the horizon; the angle around gives the column.
        assertPosition(0.25, 0.5, CoordinateUtil.getSourcePositionForLittlePlanet(new Vector2(0.75, 0.5), skyRatio));
        assertPosition(0.0, 0.5, CoordinateUtil.getSourcePositionForLittlePlanet(new Vector2(0.5, 0.75), skyRatio));
        assertPosition(0.75, 0.5, CoordinateUtil.getSourcePositionForLittlePlanet(new Vector2(0.25, 0.5), skyRatio));
    }

    @Test
    public void absolutePositionWrapsAroundTheImage() {
        assertEquals(70, CoordinateUtil.getAbsolutePosition(-0.3, 100));
        assertEquals(0, CoordinateUtil.getAbsolutePosition(1.0, 100));
        assertEquals(50, CoordinateUtil.getAbsolutePosition(0.25, 200));
    }

    @Test
    public void matrix4HandsTheRotationToShadersColumnByColumn() {
        Matrix3 m = new Matrix3(1, 2, 3, 4, 5, 6, 7, 8, 9);
        assertArrayEquals(new float[]{1, 4, 7, 0, 2, 5, 8, 0, 3, 6, 9, 0, 0, 0, 0, 1},
                new Matrix4(m).toFloatForUniform(), 0f);
    }

    private static void assertPosition(double x, double y, Vector2 actual) {
        assertEquals(x, actual.getX() - Math.floor(actual.getX() + 1e-9), 1e-6);
        assertEquals(y, actual.getY(), 1e-6);
    }
}
