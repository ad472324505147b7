/*
 * Keeps at most one state poller alive for the process. Each start builds a
 * StateUpdateCheckerInternal for the controller obtained from the context, stores it in a static
 * field and starts its polling. stop tells the poller to finish and clears the field. Both start
 * overloads and stop are synchronized on the class, so a start never runs at the same time as
 * another start or a stop.
 */
package com.galvitro.lib.event;

import android.content.Context;
import android.util.Log;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.OptionNames;

public class StateUpdateChecker {
    /**
     * Null when nothing is running; each start replaces it.
     */
    private static StateUpdateCheckerInternal instance;

    /**
     * State observer, resume from current state
     *
     * @param context application context
     * @param currentCameraState current camera state
     * @param stateUpdateListener listener
     * @throws ThetaException
     * @throws ThetaIOException
     */
    public static synchronized void start(Context context, CameraState currentCameraState, StateUpdateListener stateUpdateListener) throws ThetaException, ThetaIOException {
        // The listener is checked before any running poller is touched, so a rejected call leaves
        // the current poller running.
        if (stateUpdateListener == null) {
            throw new IllegalArgumentException();
        }
        // A second start without a stop logs a warning with a stack trace and stops the old poller
        // instead of failing; the old task ends only after its current poll finishes.
        if (instance != null) {
            Log.w(
                    StateUpdateChecker.class.getSimpleName(),
                    "Thread is duplicated. Now thread stopping.",
                    new IllegalStateException()
            );
            stop();
        }
        // If startTask below throws, this field still refers to the new checker, so only a later
        // stop or start clears it.
        instance = new StateUpdateCheckerInternal(
                ThetaController.getInstance(context),
                currentCameraState,
                stateUpdateListener
        );
        instance.startTask();
    }

    /**
     * State observer, resume from current state
     *
     * @param context application context
     * @param checkOptionNames additional check options
     * @param currentCameraState current camera state
     * @param stateUpdateListener listener
     * @throws ThetaException
     * @throws ThetaIOException
     */
    public static synchronized void start(Context context, OptionNames checkOptionNames, CameraState currentCameraState, StateUpdateListener stateUpdateListener) throws ThetaException, ThetaIOException {
        if (stateUpdateListener == null) {
            throw new IllegalArgumentException();
        }
        if (instance != null) {
            Log.w(
                    StateUpdateChecker.class.getSimpleName(),
                    "Thread is duplicated. Now thread stopping.",
                    new IllegalStateException()
            );
            stop();
        }
        // Same as the other overload except that checkOptionNames, which may be null, are added to
        // the options read on each poll.
        instance = new StateUpdateCheckerInternal(
                ThetaController.getInstance(context),
                checkOptionNames,
                currentCameraState,
                stateUpdateListener
        );
        instance.startTask();
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.stopTask();
            instance = null;
        }
    }
}
