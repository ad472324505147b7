package com.galvitro.lib.rexif;

import static com.galvitro.Mp4Boxes.box;
import static com.galvitro.Mp4Boxes.concat;
import static com.galvitro.Mp4Boxes.sensorRecords;
import static org.junit.Assert.assertEquals;

import com.galvitro.lib.rexif.entity.BoxType;
import com.galvitro.lib.rexif.entity.Mp4Box;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Walking the boxes of a small MP4 that the test writes: the capture model (AMOD) that the movie
 * screen shows and the tilt records (RDTD) that the 360 audio follows.
 */
public class Mpeg4BoxReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsBoxesInContainersAndReadsTiltRecords() throws Exception {
        // RDTD: 3 records at 10 per second
        byte[] rdtd = sensorRecords(10, new int[] {0, 100, 0}, new int[] {100, 100, 0}, new int[] {0, 100, -100});
        byte[] udta = box("udta", box("@mod", "RICOH THETA S".getBytes()), box("RDTD", rdtd));
        File mp4 = folder.newFile();
        Files.write(mp4.toPath(), concat(box("ftyp", "isom".getBytes(), new byte[4]),
                box("moov", box("mvhd", new byte[12]), udta), box("mdat", new byte[20])));

        Mpeg4BoxReader reader = new Mpeg4BoxReader(mp4);
        List<Mp4Box> found = reader.searchBox(BoxType.AMOD);
        assertEquals(1, found.size());
        assertEquals("RICOH THETA S", new String(reader.getData(found.get(0))));
        Mp4Box mdat = reader.searchBox(BoxType.MDAT).get(0);
        assertEquals(mp4.length() - 28, mdat.getStartAddress());

        MovieTopBottomCorrectionReader tilt =
                new MovieTopBottomCorrectionReader(mp4, reader.searchBox(BoxType.RDTD).get(0));
        assertEquals(100, tilt.getCorrectionIntervalTime());
        assertEquals(0f, tilt.getTopBottomCorrection().getRoll(), 0.01f);
        assertEquals(45f, tilt.getTopBottomCorrection().getRoll(), 0.01f);
        // 200 ms at 10 records per second is the third record; going back reopens the file.
        tilt.setReadPosition(200);
        assertEquals(-45f, tilt.getTopBottomCorrection().getPitch(), 0.01f);
        tilt.setReadPosition(100);
        assertEquals(45f, tilt.getTopBottomCorrection().getRoll(), 0.01f);
    }
}
