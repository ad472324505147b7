package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application object binds the camera service and hands its binder to the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ThetaApplicationTest {

    @Test
    public void bindsThetaServiceAndTellsListenerOnConnection() {
        ThetaApplication app = (ThetaApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, ThetaApplication.getInstance());
        ComponentName service = new ComponentName(app, "com.galvitro.service.ThetaService");
        // The host's part: the bound service answers with its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder());
        final int[] connected = new int[1];

        app.startServiceConnection(new ThetaApplication.ServiceConnectListener() {
            @Override
            public void onConnected() {
                connected[0]++;
            }

            @Override
            public void onDisconnected() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(service, bound.getComponent());
        assertEquals(1, connected[0]);
        assertNotNull(ThetaApplication.getThetaService());
    }
}
