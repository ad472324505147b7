package com.galvitro.dualfisheye.mp4;

/**
 * A codec failed while the movie was being converted.
 */
public class MediaCodecException extends Exception {

    /**
     * @param cause the codec's error
     */
    public MediaCodecException(Throwable cause) {
        super(cause);
    }
}
