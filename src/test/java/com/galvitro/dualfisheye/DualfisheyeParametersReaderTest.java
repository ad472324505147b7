package com.galvitro.dualfisheye;

import static com.galvitro.Mp4Boxes.box;
import static com.galvitro.Mp4Boxes.concat;
import static com.galvitro.Mp4Boxes.lensTable;
import static com.galvitro.Mp4Boxes.sensorRecords;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galvitro.dualfisheye.affinetable.AffineTableConverter;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The lens tables and the accelerometer stream of a small dual-fisheye movie that the test
 * writes, as the movie viewer's sphere and the stitching read them.
 */
public class DualfisheyeParametersReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mapsKnownPointToBothFisheyeImagesAndTiltsUpright() throws Exception {
        File movie = folder.newFile();
        Files.write(movie.toPath(), concat(box("ftyp", "isom".getBytes(), new byte[4]),
                box("moov", box("udta", box("RDT1", lensTable(32768, 16384)), box("RDT2", lensTable(65535, 0)),
                        box("RDT5", sensorRecords(30, new int[] {100, 0, 0}))))));

        DualfisheyeParameters params = DualfisheyeParametersReader.read(movie);

        // Grid point of row 1, column 2 of a 3 x 2 table.
        int point = (1 * 3 + 2) * 2;
        FloatBuffer a = AffineTableConverter.getAUVMappingBuffers(params).getTexcoords();
        FloatBuffer b = AffineTableConverter.getBUVMappingBuffers(params).getTexcoords();
        // Image A is the left half of the frame and image B the right half.
        assertEquals(0.25f, a.get(point), 0.001f);
        assertEquals(0.25f, a.get(point + 1), 0.001f);
        assertEquals(1f, b.get(point), 0.001f);
        assertEquals(0f, b.get(point + 1), 0.001f);

        // Gravity along +x (the camera on its side): the turn brings the up direction, -x, onto y.
        assertEquals(30, params.getAccelSensorStreamEmbed().getBaseRate());
        float[] r = params.getAccelSensorStreamEmbed().acquire_tiltMatrixForPlay(0, -1, 0).toFloat();
        assertArrayEquals(new float[] {0, 1, 0}, new float[] {-r[0], -r[3], -r[6]}, 0.0001f);
    }
}
