package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.util.PrefSettingOptionsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ShootingActivityHandler opens the shooting screen of the stored capture mode, within what the
 * camera's firmware can do.
 */
@RunWith(RobolectricTestRunner.class)
public class ShootingActivityHandlerTest {

    @After
    public void forgetCamera() {
        ThetaController.info = null;
    }

    /** The screen the handler starts from the given activity for the stored mode, or null. */
    private static Class<?> chosen(String model, String firmware, int stillMode, String captureMode) {
        InfoResponseBody info = new InfoResponseBody();
        info.setModel(model);
        info.setFirmwareVersion(firmware);
        ThetaController.info = info;
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SharedPreferences pref = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        pref.edit().clear().putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", stillMode).commit();
        if (captureMode != null) {
            PrefSettingOptionsUtil.updateShootingOptions(pref, new Options().setCaptureMode(captureMode), model);
        }
        ShootingActivityHandler.changeShootingActivity(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(started != null, activity.isFinishing());
        return started == null ? null : classOf(started);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void storedModeChoosesTheScreen() {
        String v = ThetaController.THETA_V_MODEL_NAME;
        assertEquals(ShootingActivity.class, chosen(v, "2.30.1", 0, null));
        assertEquals(IntervalActivity.class, chosen(v, "2.30.1", 1, null));
        assertEquals(SelfTimerActivity.class, chosen(v, "2.30.1", 3, null));
        assertEquals(BracketModeActivity.class, chosen(v, "2.30.1", 4, null));
        assertEquals(CompositeActivity.class, chosen(ThetaController.THETA_SC_MODEL_NAME, "01.20", 2, null));
        // A camera in video mode goes to the movie screen whatever the still mode.
        assertEquals(MovieActivity.class, chosen(v, "2.30.1", 3, "_video"));
        // A mode the app does not know starts nothing and closes nothing.
        assertNull(chosen(v, "2.30.1", 7, null));
    }

    @Test
    public void modeTheFirmwareLacksFallsBackToNormalShooting() {
        Activity activity;
        // The V has no composite, the S before 01.82 no bracket: the normal screen opens and the
        // stored mode becomes 0.
        assertEquals(ShootingActivity.class, chosen(ThetaController.THETA_V_MODEL_NAME, "2.30.1", 2, null));
        activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(0, activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE)
                .getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", -1));
        // A firmware version the gate cannot read counts the same.
        assertEquals(ShootingActivity.class, chosen(ThetaController.THETA_MODEL_NAME, "1.82.0", 4, null));
        assertEquals(0, activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE)
                .getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", -1));
        assertTrue(chosen(ThetaController.THETA_MODEL_NAME, "01.60", 4, null) == ShootingActivity.class);
        assertFalse(chosen(ThetaController.THETA_MODEL_NAME, "01.60", 2, null) == ShootingActivity.class);
    }
}
