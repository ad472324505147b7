/*
 * Turns rotation-vector sensor events into pitch, roll and yaw in degrees on a SightPosition, then
 * notifies the optional position listener after each update. Each event becomes a rotation matrix,
 * is remapped, and is reduced to orientation angles. The first accepted event fixes a yaw
 * baseline, so reported yaw is relative to where tracking began. Runs of low-accuracy events are
 * dropped until the run gets long enough, and then they are used anyway.
 */
package com.galvitro.sphere;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvitro.opengl.SightPosition;

public class HeadTrackingListener implements SensorEventListener {

    /**
     * Reused 4x4 rotation matrix buffer, rewritten in place by every conversion.
     */
    private final float[] R = new float[16];
    private final float[] orientation = new float[3];
    private float startYaw;
    private SightPosition sightPosition;
    private SightPosition.SightPositionListener positionListener;
    private int unreliableCount = 0;
    /**
     * Set by the first accepted event, which also captures startYaw; it is never reset, so the
     * baseline stays fixed for the life of this listener.
     */
    private boolean isInitial = false;

    public HeadTrackingListener(SightPosition sitePos, SightPosition.SightPositionListener positionListener) {
        sitePos.initPosition();
        this.sightPosition = sitePos;
        this.positionListener = positionListener;
    }

    /**
     * Swaps in a fresh SightPosition, so any event that still arrives afterwards updates that
     * object instead of the caller's.
     */
    public void release(){
        sightPosition = new SightPosition();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.accuracy > 0) {
            unreliableCount = 0;
        } else {
            // The first 100 consecutive low-accuracy events are dropped; from the 101st on they
            // pass (the count keeps growing) until an event with accuracy above 0 resets the
            // count.
            if (unreliableCount++ < 100) { return; }
        }

        if (!isInitial) {
            fromRotationVectorToOrientation(event.values, orientation);
            startYaw = orientation[0];
            isInitial = true;
        }

        updateSightPosition(event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void updateSightPosition(float[] rotationVector) {
        fromRotationVectorToOrientation(rotationVector, orientation);
        sightPosition.setPitch((float) Math.toDegrees(normalize(orientation[1])));
        // A quarter turn is added before normalizing, e.g. a raw roll of -π/2 becomes 0 degrees.
        sightPosition.setRoll((float) Math.toDegrees(normalize(orientation[2] + Math.PI / 2)));
        // Yaw is measured from startYaw and wrapped; e.g. start 0.5 rad and current 0.2 rad give
        // -0.3, normalized to 2π-0.3, about 342.8 degrees.
        sightPosition.updateYaw((float) Math.toDegrees(normalize(orientation[0] - startYaw)));
        if(positionListener != null) {
            positionListener.onUpdatePosition(sightPosition);
        }
    }

    /**
     * Wraps any angle into [0, 2π) by whole turns, so every degree value set above lies in [0,
     * 360).
     */
    private double normalize(double radian) {
        while (radian < 0) {
            radian += 2 * Math.PI;
        }
        while (radian >= 2 * Math.PI) {
            radian -= 2 * Math.PI;
        }
        return radian;
    }

    private void fromRotationVectorToOrientation(float[] rotationVector, float[] orientation) {
        SensorManager.getRotationMatrixFromVector(R, rotationVector);
        // Remaps in place (input and output are the same array), so orientation is computed
        // against the device X axis and the negated Z axis.
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, R);
        SensorManager.getOrientation(R, orientation);
    }
}
