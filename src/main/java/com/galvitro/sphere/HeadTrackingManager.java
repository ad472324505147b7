/*
 * Picks a rotation sensor once at construction and owns the lifetime of a single
 * HeadTrackingListener that drives a SightPosition from it. startVRView creates and registers the
 * listener, requests landscape orientation and sets the view angle; stopVRView unregisters and
 * discards it and releases the orientation request. onPause and onResume unregister and
 * re-register around activity pauses, and onResume does nothing until a view has been started.
 * hasRequiredSensor reports whether any sensor was found.
 */
package com.galvitro.sphere;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.galvitro.opengl.SightPosition;

import java.util.List;

public class HeadTrackingManager {

    private final SensorManager sensorManager;
    private final Sensor rotationVectorSensor;
    private HeadTrackingListener headTrackingListener;
    private SightPosition.SightPositionListener positionListener;

    /**
     * Field of view handed to SightPosition.setAngle each time the VR view starts.
     */
    private final static float VR_VIEW_ANGLE = 82f;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public HeadTrackingManager(SensorManager sensorManager) {
        this.sensorManager = sensorManager;

        List<Sensor> listSensor;
        // The game rotation vector type exists from API 18 and is preferred; the plain rotation
        // vector is used when it is absent or on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            listSensor = sensorManager.getSensorList(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (listSensor.size() == 0) {
                listSensor = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
            }
        } else {
            listSensor = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
        }

        if (listSensor.size() > 0) {
            rotationVectorSensor = listSensor.get(0);
            Log.d("HeadTrackingManager","Sensor type:" + rotationVectorSensor.getName());
        } else {
            // With no sensor found, hasRequiredSensor returns false.
            rotationVectorSensor = null;
            Log.d("HeadTrackingManager","The sensor isn't in this device.");
        }
    }

    public void startVRView(Activity activity, SightPosition sightPosition, SightPosition.SightPositionListener listener) {
        // The listener has to be stored before start, because start hands positionListener to the
        // new HeadTrackingListener.
        this.positionListener = listener;
        // If tracking is already running, start keeps the existing HeadTrackingListener, its
        // SightPosition and its old position listener; only the orientation, fling and angle below
        // are applied again.
        start(sightPosition);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        sightPosition.clearFling();
        sightPosition.setAngle(VR_VIEW_ANGLE);
    }

    public void stopVRView(Activity activity, SightPosition sightPosition) {
        stop();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        sightPosition.clearSight();
    }

    public boolean hasRequiredSensor() {
        return rotationVectorSensor != null;
    }

    private void start(SightPosition sitePos) {
        // Guards against a second registration, so at most one listener is attached at a time.
        if (headTrackingListener == null) {
            headTrackingListener = new HeadTrackingListener(sitePos, positionListener);
            register();
        }
    }

    public boolean isStarted() {
        return headTrackingListener != null;
    }

    private void stop() {
        if (headTrackingListener != null) {
            unregister();
            // Unregistering first stops new events before release swaps out the listener's
            // SightPosition.
            headTrackingListener.release();
            headTrackingListener = null;
        }
    }

    public void onResume() {
        // Re-registers only after startVRView; onPause unregisters unconditionally.
        if (headTrackingListener != null) { register(); }
    }

    public void onPause() {
        unregister();
    }

    private void register() {
        // SENSOR_DELAY_GAME asks for the game-rate update interval, which suits continuous view
        // updates.
        sensorManager.registerListener(headTrackingListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregister() {
        sensorManager.unregisterListener(headTrackingListener);
    }

}
