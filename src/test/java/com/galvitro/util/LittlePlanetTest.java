package com.galvitro.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The little-planet thumbnail of the album: ground in the middle, sky around, the front of the
 * camera below the middle and the image not mirrored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LittlePlanetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void groundInTheMiddleFrontBelowRightSideOnTheLeft() throws Exception {
        // 400 x 200: sky above the horizon, ground below, with the ground red in front of the
        // camera (u near 0.5) and yellow on its right (u near 0.75).
        Bitmap equi = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 400; x++) {
                int color = y < 100 ? Color.BLUE
                        : x >= 180 && x < 220 ? Color.RED
                        : x >= 280 && x < 320 ? Color.YELLOW
                        : Color.GREEN;
                equi.setPixel(x, y, color);
            }
        }
        File file = folder.newFile("equi.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        equi.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(file.toPath(), png.toByteArray());

        final AtomicReference<Bitmap> planet = new AtomicReference<>();
        ImageUtility.generateLittlePlanet(file, 90, 90, (path, bitmap) -> planet.set(bitmap));

        Bitmap thumb = planet.get();
        assertEquals(Color.GREEN, thumb.getPixel(45, 35));
        assertEquals(Color.BLUE, thumb.getPixel(2, 2));
        // The horizon circle has a radius of 30 px; 20 px out lies ground near the horizon.
        assertEquals(Color.RED, thumb.getPixel(45, 65));
        assertEquals(Color.YELLOW, thumb.getPixel(25, 45));
        assertEquals(Color.BLUE, thumb.getPixel(45, 85));
    }
}
