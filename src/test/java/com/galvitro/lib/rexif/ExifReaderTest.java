package com.galvitro.lib.rexif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EXIF thumbnail that the albums and the post screen show, and the MakerNote that
 * RawExifOperator clears, read from JPEGs that the test writes.
 */
public class ExifReaderTest {

    private static final byte[] THUMBNAIL = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsThumbnailAndMakerNoteInBothByteOrders() throws Exception {
        for (ByteOrder order : new ByteOrder[] {ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN}) {
            File jpeg = writeJpeg(exifApp1(order));

            assertArrayEquals(THUMBNAIL, new ExifReader(jpeg).getThumbnail().getData());

            // The MakerNote (8 bytes of 0x55 at TIFF offset 80) is zeroed in place.
            byte[] before = Files.readAllBytes(jpeg.toPath());
            new RawExifOperator(jpeg).clearMakerNote();
            byte[] after = Files.readAllBytes(jpeg.toPath());
            Arrays.fill(before, 12 + 80, 12 + 88, (byte) 0);
            assertArrayEquals(before, after);
        }
    }

    @Test
    public void rejectsFilesWithoutSoiOrExif() throws Exception {
        assertStatus(writeJpeg(new byte[0]), ExifReadException.STATUS_UNMATCH_JPEG_APP1);
        File notJpeg = folder.newFile();
        Files.write(notJpeg.toPath(), new byte[] {'P', 'N', 'G', 0});
        assertStatus(notJpeg, ExifReadException.STATUS_UNMATCH_JPEG_SOI);
    }

    private static void assertStatus(File file, int status) throws IOException {
        try {
            new ExifReader(file);
            fail();
        } catch (ExifReadException e) {
            assertEquals(status, e.getStatus());
        }
    }

    /**
     * APP1 with IFD0 (pointing at the EXIF IFD and IFD1), the EXIF IFD (a MakerNote), IFD1 (the
     * thumbnail), the MakerNote and the thumbnail.
     */
    private static byte[] exifApp1(ByteOrder order) {
        ByteBuffer b = ByteBuffer.allocate(10 + 95);
        b.putShort((short) 0xFFE1).putShort((short) (2 + 6 + 95)).order(order);
        b.put(new byte[] {'E', 'x', 'i', 'f', 0, 0});
        b.put(order == ByteOrder.LITTLE_ENDIAN ? new byte[] {'I', 'I'} : new byte[] {'M', 'M'});
        b.putShort((short) 42).putInt(8);
        // IFD0 at 8: EXIF IFD pointer; IFD1 follows at 50
        b.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(50);
        // EXIF IFD at 26: MakerNote, UNDEFINED x 8 at 80; then no next IFD
        b.putShort((short) 1).putShort((short) 0x927C).putShort((short) 7).putInt(8).putInt(80).putInt(0);
        b.put(new byte[6]);
        // IFD1 at 50: thumbnail at 88, 7 bytes
        b.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(88)
                .putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(THUMBNAIL.length).putInt(0);
        byte[] makerNote = new byte[8];
        Arrays.fill(makerNote, (byte) 0x55);
        b.put(makerNote).put(THUMBNAIL);
        return Arrays.copyOf(b.array(), b.position());
    }

    private File writeJpeg(byte[] app1) throws IOException {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8});
        out.write(app1);
        // SOS with an empty header, then image data and EOI
        out.write(new byte[] {(byte) 0xFF, (byte) 0xDA, 0, 2, 9, 9, 9, (byte) 0xFF, (byte) 0xD9});
        out.close();
        return file;
    }
}
