package com.galvitro.lib.rexif;

import com.galvitro.lib.rexif.entity.EntryField;
import com.galvitro.lib.rexif.entity.JpegImageData;
import com.galvitro.lib.rexif.util.DataProcessingUtil;
import com.galvitro.lib.rexif.util.FieldDataAnalizer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the EXIF segment (APP1) of a JPEG file: the EXIF IFD and the thumbnail JPEG that IFD1
 * points at.
 */
public class ExifReader {

    private static final char SOI = 0xFFD8;
    private static final char APP1 = 0xFFE1;
    private static final char SOS = 0xFFDA;

    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    private static final short TAG_EXIF_IFD_POINTER = (short) 0x8769;
    private static final short TAG_JPEG_INTERCHANGE_FORMAT = 0x0201;
    private static final short TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = 0x0202;

    /**
     * Entries of one IFD by tag.
     */
    public static class Ifd {
        private final Map<Short, EntryField> entryFields = new HashMap<Short, EntryField>();

        /**
         * @param tag tag number
         * @return the entry, or null when the IFD has no such tag
         */
        public EntryField getEntryField(short tag) {
            return entryFields.get(tag);
        }
    }

    private Ifd exifIfd;

    private JpegImageData thumbnail;

    /**
     * Reads the file's EXIF segment.
     * @param file JPEG file
     * @throws IOException       if the file cannot be read
     * @throws ExifReadException if the file is not a JPEG with an EXIF segment and EXIF IFD, or
     *                           its EXIF data points outside the segment
     */
    public ExifReader(File file) throws IOException, ExifReadException {
        ByteBuffer tiff = ByteBuffer.wrap(readTiff(file));
        try {
            // "II" is little-endian (Intel), "MM" big-endian (Motorola).
            tiff.order(tiff.getShort() == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            tiff.getShort();
            Ifd ifd0 = readIfd(tiff, tiff.getInt());
            int ifd1Offset = tiff.getInt();

            EntryField exifPointer = ifd0.getEntryField(TAG_EXIF_IFD_POINTER);
            if (exifPointer == null) {
                throw new ExifReadException("EXIF IFD not found.",
                        ExifReadException.STATUS_EXIF_ENTRY_FIELD_NOT_EXIST);
            }
            exifIfd = readIfd(tiff, (int) getValue(exifPointer));

            if (ifd1Offset != 0) {
                Ifd ifd1 = readIfd(tiff, ifd1Offset);
                EntryField start = ifd1.getEntryField(TAG_JPEG_INTERCHANGE_FORMAT);
                EntryField length = ifd1.getEntryField(TAG_JPEG_INTERCHANGE_FORMAT_LENGTH);
                if (start != null && length != null) {
                    long from = getValue(start);
                    long to = from + getValue(length);
                    if (to > tiff.capacity()) {
                        throw new IndexOutOfBoundsException();
                    }
                    byte[] data = Arrays.copyOfRange(tiff.array(), (int) from, (int) to);
                    thumbnail = new JpegImageData();
                    thumbnail.setData(data);
                    thumbnail.setSize(data.length);
                }
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new ExifReadException("EXIF data is corrupted.", ExifReadException.STATUS_CORRUPTED_FILE);
        }
    }

    /**
     * @return the EXIF IFD
     */
    public Ifd getExifIfd() {
        return exifIfd;
    }

    /**
     * @return the embedded thumbnail JPEG, or null when IFD1 names none
     */
    public JpegImageData getThumbnail() {
        return thumbnail;
    }

    /**
     * Returns the APP1 "Exif" data after its 6-byte header, i.e. from the TIFF header on. Segments
     * before it (APP0 ...) are skipped.
     */
    private static byte[] readTiff(File file) throws IOException, ExifReadException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readChar() != SOI) {
                throw new ExifReadException("SOI not found.", ExifReadException.STATUS_UNMATCH_JPEG_SOI);
            }
            char marker;
            do {
                marker = in.readChar();
                int length = in.readChar();
                if (length < 2) {
                    throw new ExifReadException("Invalid marker segment length.",
                            ExifReadException.STATUS_CORRUPTED_FILE);
                }
                byte[] data = new byte[length - 2];
                in.readFully(data);
                if (marker == APP1 && data.length >= EXIF_HEADER.length
                        && Arrays.equals(EXIF_HEADER, Arrays.copyOf(data, EXIF_HEADER.length))) {
                    return Arrays.copyOfRange(data, EXIF_HEADER.length, data.length);
                }
            } while (marker != SOS);
        } finally {
            in.close();
        }
        throw new ExifReadException("EXIF APP1 not found.", ExifReadException.STATUS_UNMATCH_JPEG_APP1);
    }

    /**
     * Reads the IFD at the offset and leaves the buffer at its next-IFD offset field.
     */
    private static Ifd readIfd(ByteBuffer tiff, int offset) {
        tiff.position(offset);
        Ifd ifd = new Ifd();
        int count = tiff.getShort() & 0xFFFF;
        for (int i = 0; i < count; i++) {
            short tag = tiff.getShort();
            short type = tiff.getShort();
            int valueCount = tiff.getInt();
            byte[] value = new byte[4];
            tiff.get(value);
            if (tiff.order() == ByteOrder.LITTLE_ENDIAN) {
                toBigEndian(value, type, valueCount);
            }
            ifd.entryFields.put(tag, new EntryField(type, valueCount, value));
        }
        return ifd;
    }

    /**
     * Swaps each inline 2-byte value, and the 4 bytes of an inline 4-byte value or of an offset
     * (data longer than 4 bytes); inline 1-byte values (BYTE, ASCII, UNDEFINED) stay as they are.
     */
    private static void toBigEndian(byte[] value, short type, int valueCount) {
        int unitSize = FieldDataAnalizer.getUnitSize(type);
        if (unitSize == 2 && valueCount <= 2) {
            swap(value, 0, 1);
            swap(value, 2, 3);
        } else if (unitSize > 1 || valueCount > 4) {
            swap(value, 0, 3);
            swap(value, 1, 2);
        }
    }

    private static void swap(byte[] value, int i, int j) {
        byte b = value[i];
        value[i] = value[j];
        value[j] = b;
    }

    /**
     * A SHORT value sits in the first 2 bytes, a LONG value or an offset takes all 4.
     */
    private static long getValue(EntryField entryField) {
        byte[] value = entryField.getOffset();
        if (entryField.getType() == EntryField.TYPE_SHORT) {
            return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
        }
        return DataProcessingUtil.byteToLong(value, 0);
    }
}
