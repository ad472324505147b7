package com.galvitro.lib.rexif.entity;

/**
 * One top/bottom correction record of an RDTD box: the acceleration measured at rest (pointing
 * up, away from gravity) in the camera's axes (x to the side, y along the body towards its top,
 * z out of the front lens) and the record's time stamp. An upright camera gives (0, y, 0) with
 * y &gt; 0, so roll and pitch are 0.
 */
public class TopBottomCorrection {

    private short x;

    private short y;

    private short z;

    private byte[] timeStamp;

    /**
     * @param x set x
     */
    public void setX(short x) {
        this.x = x;
    }

    /**
     * @param y set y
     */
    public void setY(short y) {
        this.y = y;
    }

    /**
     * @param z set z
     */
    public void setZ(short z) {
        this.z = z;
    }

    /**
     * @param timeStamp set timeStamp (8 bytes as stored)
     */
    public void setTimeStamp(byte[] timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Tilt about the lens axis in degrees: the angle of the measured vector from the y axis
     * towards the x axis.
     * @return roll
     */
    public float getRoll() {
        return (float) Math.toDegrees(Math.atan2(x, y));
    }

    /**
     * Tilt about the x axis in degrees: the angle of the measured vector from the x-y plane
     * towards the z axis.
     * @return pitch
     */
    public float getPitch() {
        return (float) Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
    }
}
