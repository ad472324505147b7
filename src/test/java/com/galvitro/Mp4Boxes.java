package com.galvitro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the MP4 boxes of the movie files the tests read.
 */
public final class Mp4Boxes {

    private Mp4Boxes() {
    }

    /**
     * @return a box: its size, its four-letter type, then the payload parts
     */
    public static byte[] box(String type, byte[]... payload) throws IOException {
        byte[] data = concat(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + data.length);
        d.writeBytes(type);
        d.write(data);
        return out.toByteArray();
    }

    /**
     * @return a lens table of the camera's udta (RDT1, RDT2): 3 columns x 2 rows, all points at 0
     *         but the last one
     */
    public static byte[] lensTable(int x, int y) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {3, 2, 0x20, 0x20});
        d.write(new byte[5 * 4]);
        d.writeShort(x);
        d.writeShort(y);
        return out.toByteArray();
    }

    /**
     * @return a sensor stream of the camera's udta (the accelerometer RDT5, the tilt RDTD): the
     *         records at that rate, big-endian; x, y, z, 2 bytes, 8-byte time stamp
     */
    public static byte[] sensorRecords(int perSecond, int[]... records) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(records.length);
        d.writeShort(perSecond);
        d.writeShort(16);
        d.writeShort(0x1032);
        d.write(new byte[6]);
        for (int[] r : records) {
            d.writeShort(r[0]);
            d.writeShort(r[1]);
            d.writeShort(r[2]);
            d.write(new byte[10]);
        }
        return out.toByteArray();
    }

    public static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
