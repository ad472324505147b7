package com.galvitro.lib.rexif.entity;

/**
 * Position, size and type of one box found in an MP4 file.
 */
public class Mp4Box {

    /**
     * File offset of the box's size field.
     */
    private final long startAddress;

    /**
     * Box size including its 8-byte size and type header (1 when a 64-bit size follows).
     */
    private final int size;

    /**
     * Four-character type as a big-endian int.
     */
    private final int type;

    /**
     * @param startAddress file offset of the box
     * @param size         box size
     * @param type         box type
     */
    public Mp4Box(long startAddress, int size, int type) {
        this.startAddress = startAddress;
        this.size = size;
        this.type = type;
    }

    /**
     * @return startAddress
     */
    public long getStartAddress() {
        return startAddress;
    }

    /**
     * @return size
     */
    public int getSize() {
        return size;
    }

    /**
     * @return type, UNKNOWN for types BoxType does not list
     */
    public BoxType getType() {
        return BoxType.getFromValue(type);
    }
}
