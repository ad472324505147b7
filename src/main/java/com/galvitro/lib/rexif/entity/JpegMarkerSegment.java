package com.galvitro.lib.rexif.entity;

/**
 * One JPEG marker segment: its marker (0xFFxx), its length field (which counts the two length
 * bytes themselves) and the data that follows the length field.
 */
public class JpegMarkerSegment {

    private char marker;

    private char length;

    private byte[] data;

    /**
     * @return marker
     */
    public char getMarker() {
        return marker;
    }

    /**
     * @param marker set marker
     */
    public void setMarker(char marker) {
        this.marker = marker;
    }

    /**
     * @return length
     */
    public char getLength() {
        return length;
    }

    /**
     * @param length set length
     */
    public void setLength(char length) {
        this.length = length;
    }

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
}
