package com.galvitro.lib.rexif.entity;

/**
 * Image bytes: the compressed data after SOS of a JPEG, or a whole embedded thumbnail JPEG. Only
 * the first size bytes of data are valid.
 */
public class JpegImageData {

    private byte[] data;

    private int size;

    /**
     * @return data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @param data set data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return size
     */
    public int getSize() {
        return size;
    }

    /**
     * @param size set size
     */
    public void setSize(int size) {
        this.size = size;
    }
}
