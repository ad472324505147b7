package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connect: the app starts a session with a camera of the session protocol (THETA S). On the
 * camera's own Wi-Fi it does so when it binds its service at launch; on another network it finds
 * the camera by DNS-SD, is refused without the camera's digest password, asks for it and connects
 * with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void startsSessionOnCameraWifi() throws Exception {
        AppHost host = AppHost.start(new CameraStandIn(ThetaController.THETA_MODEL_NAME,
                CameraStandIn.DEFAULT_FIRMWARE_VERSION, null));
        try {
            host.launch();
            host.runUntil(() -> host.current() instanceof ShootingActivity, 20000);
            assertEquals(ConnectOscApiStatus.OSC1_CONNECTED, ThetaController.getConnectionStatus());
        } finally {
            host.stop();
        }
    }

    @Test
    public void asksForDigestPasswordOnAnotherNetwork() throws Exception {
        AppHost host = AppHost.start(new CameraStandIn(ThetaController.THETA_MODEL_NAME,
                CameraStandIn.DEFAULT_FIRMWARE_VERSION, "s3cret"));
        try {
            host.joinWifi("HomeNetwork");
            host.launch();
            host.runUntil(() -> host.current() instanceof TimelineAlbumActivity, 20000);
            assertEquals(ConnectOscApiStatus.UNCONNECTED, ThetaController.getConnectionStatus());

            host.current().findViewById(R.id.linear_layout_nav_bar_camera_image).performClick();
            // The password dialog, titled with the camera's name.
            host.runUntil(() -> host.dialog() instanceof AlertDialog
                    && host.screen().contains(AppHost.CAMERA_SERVICE_NAME), 20000);
            AlertDialog dialog = (AlertDialog) host.dialog();
            ShootingSteps.find(dialog.getWindow().getDecorView(), EditText.class).setText("s3cret");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            host.runUntil(() -> host.current() instanceof CameraAlbumActivity, 20000);
            assertEquals(ConnectOscApiStatus.OSC1_CONNECTED, ThetaController.getConnectionStatus());
            assertTrue(ThetaController.getIpAddress(), ThetaController.getIpAddress().startsWith("127."));
        } finally {
            host.stop();
        }
    }
}
