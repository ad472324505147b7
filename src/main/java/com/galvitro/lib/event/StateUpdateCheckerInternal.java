/*
 * Polls the camera for state and options on a background thread and turns each difference from the
 * last snapshot into a listener callback. startTask reads a first snapshot on the caller's thread,
 * then submits a loop that builds a new CameraState about once a second, reports it and keeps it
 * as the base for the next comparison. The listener reference also serves as the run flag:
 * stopTask clears it and the loop exits at its next check. A failed poll also ends the loop after
 * the exception is reported.
 */
package com.galvitro.lib.event;

import android.util.Log;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.StateResponseBody;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

class StateUpdateCheckerInternal {
    /**
     * Static and single-threaded, so every checker shares it: a newly started task waits in the
     * queue until the previous loop has seen its cleared listener and returned, which can take up
     * to one poll plus a one-second sleep.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final ThetaController theta;
    private final AtomicReference<StateUpdateListener> listenerRef = new AtomicReference<>();
    /**
     * Options read on every poll; the second constructor adds names supplied by the caller to this
     * base set.
     */
    private final OptionNames optionNames = new OptionNames()
            .captureMode()
            .exposureDelay()
            .remainingVideos()
            .fileFormat()
            .shutterVolume()
            .captureNumber();

    private CameraState currentCameraState;

    StateUpdateCheckerInternal(ThetaController theta, CameraState currentCameraState, StateUpdateListener listener) {
        this.theta = theta;
        listenerRef.set(listener);
        this.currentCameraState = currentCameraState;
    }

    StateUpdateCheckerInternal(ThetaController theta, OptionNames checkOptionNames, CameraState currentCameraState, StateUpdateListener listener) {
        this.theta = theta;
        listenerRef.set(listener);
        this.currentCameraState = currentCameraState;
        if (checkOptionNames != null) {
            optionNames.add(checkOptionNames);
        }
    }

    void startTask() throws ThetaException, ThetaIOException {
        // Both calls run on the caller's thread, so a failure here propagates out of startTask and
        // nothing is submitted. The results are used only when no current state was passed in.
        final StateResponseBody state = theta.getState();
        final Options options = theta.getOptions(optionNames);
        EXECUTOR.submit(new Runnable() {
            int interval = 1;

            @Override
            public void run() {
                if (currentCameraState == null) {
                    currentCameraState = new CameraState(state, options);
                }
                // Poll until stopped or until a poll fails
                while (listenerRef.get() != null) {
                    if (currentCameraState != null) {
                        // A null result means the poll failed, and the loop then breaks on its
                        // next pass.
                        currentCameraState = checkForUpdate(currentCameraState, interval);
                    } else {
                        break;
                    }
                }
            }

            private CameraState checkForUpdate(CameraState param, int throttleTimeout) {
                CameraState newState = null;
                if (listenerRef.get() == null || param == null) {
                    return newState;
                }
                try {
                    // Each poll makes two requests, state then options; the comparison below reads
                    // the field, which here equals param because run passes the field.
                    newState = new CameraState(theta.getState(), theta.getOptions(optionNames));
                    // Read once, so a stop during this poll still delivers the remaining callbacks
                    // to the same listener.
                    StateUpdateListener listener = listenerRef.get();
                    CameraState.ChangedStatus changedStatus = currentCameraState.checkCameraStatus(newState);
                    if (listener != null) {
                        // Fires on every successful poll. At most one change callback follows,
                        // chosen by the single status that checkCameraStatus returns, and a status
                        // with no case adds no callback.
                        listener.onGetState(newState);
                        switch (changedStatus) {
                            case CHANGE_SESSION_ID:
                                listener.onSessionIdChange(newState.getState().getSessionId());
                                break;
                            case CHANGE_BATTERY_LEVEL:
                                listener.onBatteryLevelChange(
                                        newState.getState().getBatteryState(),
                                        newState.getState().getBatteryLevel());
                                break;
                            case CHANGE_CAPTURE_STATUS:
                                listener.onCaptureStatusChange(newState);
                                break;
                            case CHANGE_RECORDED_TIME:
                                listener.onRecordedTimeChange(newState.getState().getRecordedTime());
                                break;
                            case CHANGE_RECORDABLE_TIME:
                                listener.onRecordableTimeChange(newState.getState().getRecordableTime());
                                break;
                            case CHANGE_CAPTURED_PICTURES:
                                listener.onCapturedPicturesChange(newState.getState().getCapturedPictures());
                                break;
                            case CHANGE_LATEST_FILE_URI:
                                listener.onLatestFileUriChange(newState.getState().getLatestFileUri());
                                break;
                            case CHANGE_BATTERY_STATE:
                                listener.onBatteryStateChange(
                                        newState.getState().getBatteryState(),
                                        newState.getState().getBatteryLevel());
                                break;
                            case CHANGE_COMPOSITE_SHOOTING_ELAPSED_TIME:
                                listener.onCompositeShootingElapsedTimeChanged(newState.getState().getCompositeShootingElapsedTime());
                                break;
                            case CHANGE_CAPTURE_MODE:
                                listener.onCaptureModeChange(newState);
                                break;
                        }
                    }
                    // The sleep comes after the callbacks, so the first poll runs at once and
                    // later polls are spaced by interval seconds plus request time. A stop is
                    // noticed only after the sleep ends.
                    Thread.sleep(throttleTimeout * 1000);
                } catch (Exception e) {
                    StateUpdateListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onException(e);
                    } else {
                        Log.d(StateUpdateChecker.class.getSimpleName(), "Uncaught exception", e);
                    }
                    newState = null;
                }
                return newState;
            }
        });
    }

    void stopTask() {
        // Only clears the run flag and does not interrupt the executor, so a poll already in
        // progress completes first.
        listenerRef.set(null);
    }
}
