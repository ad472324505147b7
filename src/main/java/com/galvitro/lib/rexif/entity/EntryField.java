package com.galvitro.lib.rexif.entity;

/**
 * One 12-byte entry of a TIFF/EXIF IFD: field type, count of values and the 4-byte value/offset
 * field. The value/offset bytes are kept in big-endian order whatever the file's byte order: an
 * offset (or a LONG value) reads as one 4-byte number, a SHORT value as the first 2 bytes.
 */
public class EntryField {

    /** SHORT (other types not listed here are 1 byte per value). */
    public static final short TYPE_SHORT = 3;
    /** LONG. */
    public static final short TYPE_LONG = 4;
    /** RATIONAL. */
    public static final short TYPE_RATIONAL = 5;
    /** SSHORT. */
    public static final short TYPE_SSHORT = 8;
    /** SLONG. */
    public static final short TYPE_SLONG = 9;
    /** SRATIONAL. */
    public static final short TYPE_SRATIONAL = 10;
    /** FLOAT. */
    public static final short TYPE_FLOAT = 11;
    /** DOUBLE. */
    public static final short TYPE_DOUBLE = 12;

    private final short type;

    private final int count;

    private final byte[] offset;

    /**
     * @param type   field type
     * @param count  number of values
     * @param offset value/offset field, 4 bytes in big-endian order
     */
    public EntryField(short type, int count, byte[] offset) {
        this.type = type;
        this.count = count;
        this.offset = offset;
    }

    /**
     * @return type
     */
    public short getType() {
        return type;
    }

    /**
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * The value itself when it fits in 4 bytes, otherwise its offset from the TIFF header.
     * @return offset
     */
    public byte[] getOffset() {
        return offset;
    }
}
