/*
 * Checks that ThetaApplication binds ThetaService for a connection listener and that the bound
 * service reaches a camera. A CameraStandIn is started on its default port, and the shadow
 * WifiManager is given connection info so the phone appears joined to the camera's network.
 * Robolectric delivers a bind only to a binder registered for the component, so ThetaService's own
 * binder is registered first. ThetaController's connect status is static, so it is set to
 * UNCONNECTED before and after the test, and the camera is stopped in finally.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.service.ThetaService;
import com.galvitro.standin.camera.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The application object binds the camera service and hands its binder to the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ThetaApplicationTest {

    @Test
    public void bindsThetaServiceAndTellsListenerOnConnection() throws Exception {
        CameraStandIn camera = new CameraStandIn(ThetaController.THETA_V_MODEL_NAME,
                CameraStandIn.DEFAULT_FIRMWARE_VERSION, null);
        camera.start(CameraStandIn.DEFAULT_PORT);
        // Starting from UNCONNECTED makes the last assertion show that the service itself
        // connected.
        ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        try {
            ThetaApplication app = (ThetaApplication) RuntimeEnvironment.getApplication();
            // The phone is on the camera's Wi-Fi.
            WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID("THETAYL00000001.OSC");
            shadowOf(wifiManager).setConnectionInfo(wifiInfo);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
            // The host's part: a bind of ThetaService is answered with the binder it returns.
            Intent intent = new Intent(app, ThetaService.class);
            // The explicit intent's component is the key for the binder registration and for
            // finding the service among the started ones.
            ComponentName component = intent.getComponent();
            shadowOf(app).setComponentNameAndServiceForBindService(component,
                    Robolectric.buildService(ThetaService.class, intent).create().get().onBind(intent));
            // A one-element array lets the anonymous listener count calls, because a captured
            // local must be effectively final.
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
            // Robolectric posts the connection callback to the main looper; idling it delivers the
            // callback and the listener's onConnected before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            // (the Facebook SDK's first start may start a service of its own before)
            assertTrue(shadowOf(app).getAllStartedServices().stream()
                    .anyMatch(started -> component.equals(started.getComponent())));
            // One bind gives exactly one onConnected call.
            assertEquals(1, connected[0]);
            // The screens reach the service, which has a session with the camera.
            assertNotEquals(ConnectOscApiStatus.UNCONNECTED,
                    ThetaApplication.getThetaService().ConnectionStatusToThetaByWifi());
        } finally {
            camera.stop();
            // The static status is reset so later tests do not see this session.
            ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        }
    }
}
