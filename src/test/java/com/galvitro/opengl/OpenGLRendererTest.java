package com.galvitro.opengl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;

/**
 * How the photo viewer puts an image on textures, which decides the viewer's "reduced
 * resolution" notice: split into 2048-pixel textures up to 8 of them, else reduced to one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenGLRendererTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void texturesFollowTheImageSize() throws Exception {
        OpenGLRenderer renderer = new OpenGLRenderer();

        renderer.setupForView(png(1024, 512), 2000f);
        assertFalse(renderer.isMultiTexture());
        assertFalse(renderer.isTextureReduction());

        // A camera image: 3 x 2 textures at full resolution.
        renderer.changeTexture(png(5376, 2688));
        assertTrue(renderer.isMultiTexture());
        assertFalse(renderer.isTextureReduction());

        // 5 x 3 textures would be too many.
        renderer.changeTexture(png(10240, 5120));
        assertFalse(renderer.isMultiTexture());
        assertTrue(renderer.isTextureReduction());

        try {
            renderer.changeTexture(png(1000, 400));
            fail("Not equirectangular");
        } catch (DataFormatException expected) {
            // The viewer says the photo is not a panorama.
        }
    }

    /**
     * A PNG that gives only its size: the viewer reads nothing but the header here.
     */
    private File png(int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream size = new DataOutputStream(ihdr);
        size.writeInt(width);
        size.writeInt(height);
        size.write(new byte[]{8, 6, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", new byte[0]);
        chunk(out, "IEND", new byte[0]);
        File file = folder.newFile(width + "x" + height + ".png");
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeAndData = (type + new String(data, "ISO-8859-1")).getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        out.writeInt(data.length);
        out.write(typeAndData);
        out.writeInt((int) crc.getValue());
    }
}
