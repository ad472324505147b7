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

    public static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
