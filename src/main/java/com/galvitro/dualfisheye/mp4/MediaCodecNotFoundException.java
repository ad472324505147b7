package com.galvitro.dualfisheye.mp4;

/**
 * The device has no codec for a format the conversion needs.
 */
public class MediaCodecNotFoundException extends Exception {

    /**
     * @param mimeType the format without a codec
     */
    public MediaCodecNotFoundException(String mimeType) {
        super("No codec for " + mimeType);
    }
}
