package com.galvitro.dualfisheye.mp4;

/**
 * The movie has no track of a kind the conversion needs.
 */
public class TrackNotFoundException extends Exception {

    /**
     * @param mimePrefix kind of the missing track, e.g. "video/"
     */
    public TrackNotFoundException(String mimePrefix) {
        super("No " + mimePrefix + " track");
    }
}
