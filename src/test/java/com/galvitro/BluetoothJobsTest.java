/*
 * Runs the app through an AppHost with a CameraStandIn and a BleCameraStandIn constructed from it.
 * Every test first calls onlyBluetooth, which pairs the app with the camera, switches the camera's
 * Wi-Fi off, binds the app's service, opens the timeline album and waits until the Bluetooth link
 * and ThetaController.info are up. The test then drives one screen and waits with runUntil for the
 * camera's or the screen's answer. onlyBluetooth assigns host, and stopHost stops it after every
 * test.
 */
package com.galvitro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.service.LocationService;
import com.galvitro.standin.ble.BleCameraStandIn;
import com.galvitro.standin.camera.CameraStandIn;
import com.galvitro.standin.host.AppHost;
import com.galvitro.standin.web.WebStandIn;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs done over the camera's Bluetooth LE link, with the camera stand-in and its Bluetooth
 * side.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own camera and Bluetooth
     * side.
     */
    private final CameraStandIn camera = new CameraStandIn(ThetaController.THETA_V_MODEL_NAME,
            CameraStandIn.DEFAULT_FIRMWARE_VERSION, null);
    private final BleCameraStandIn bluetooth = new BleCameraStandIn(camera);
    private AppHost host;

    @After
    public void stopHost() {
        // Stopping in @After covers every way out of a test, including a runUntil that runs out of
        // time.
        host.stop();
    }

    @Test
    public void floatingShootingButtonPowersASleepingCameraOnAndOpensShooting() throws Exception {
        ThetaServiceInterface service = onlyBluetooth();
        // The Bluetooth side is put to sleep after the link is up, so the floating button has to
        // power the camera on before the shooting screen can open.
        bluetooth.sleep();

        host.current().findViewById(R.id.imageView_floating_shooting_button).performClick();
        // The wait is for an AlertDialog that is actually showing; its positive button is pressed
        // to go ahead with the camera's power-on.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.runUntil(() -> host.current() instanceof ShootingActivity, 30000);
        // With only Bluetooth, the shooting screen is reached while Wi-Fi stays unconnected and
        // the camera reports its power as ON.
        assertEquals(BleConnectStatus.CONNECTED, service.ConnectionStatusToThetaByBle());
        assertEquals(ConnectOscApiStatus.UNCONNECTED, service.ConnectionStatusToThetaByWifi());
        assertEquals(StateTable.CameraPower.ON.getValue(), service.getCameraPower());
    }

    @Test
    public void volumeKeyShootsOverBluetoothAndTheCameraTellsTheShotIsDone() throws Exception {
        onlyBluetooth();
        host.current().findViewById(R.id.imageView_floating_shooting_button).performClick();
        host.runUntil(() -> host.current() instanceof ShootingActivity, 30000);
        // settle gives the shooting screen time to finish starting before the key press.
        host.settle(1000, 5000);

        // Volume up acts as the shutter, and the flash synthesizing screen is shown while the shot
        // runs.
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        host.runUntil(() -> host.current() instanceof FlashSynthesizingActivity, 5000);
        // the camera's take picture notifications end the flash screen
        host.runUntil(() -> host.current() instanceof ShootingActivity, 10000);
        // Asking the camera directly confirms that exactly one file was written, using the
        // listFiles parameters built below.
        assertEquals(1, camera.execute("camera.listFiles", listFiles()).getAsJsonObject("results")
                .get("totalEntries").getAsInt());
    }

    @Test
    public void alwaysSendingGpsGivesTheCameraThePhonesPositionOverBluetooth() throws Exception {
        onlyBluetooth();
        Context app = RuntimeEnvironment.getApplication();
        host.launch(BleSettingActivity.class);
        // The Bluetooth setting screen counts as ready once its text contains the Bluetooth label.
        host.runUntil(() -> host.screen().contains(app.getString(R.string.text_bluetooth)), 20000);

        // Turning the always-send switch on starts LocationService; the test waits for the service
        // before feeding a position, and the second click turns the switch off and stops the
        // service.
        host.current().findViewById(R.id.row_gps_always_send_switch).performClick();
        host.runUntil(() -> host.service(LocationService.class) != null, 5000);
        // A position at latitude 35.5 and longitude 139.25 is pushed through the shadowed
        // LocationManager; the camera's gpsInfo option then has to carry lng 139.25, compared with
        // zero tolerance.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.runUntil(() -> ShootingSteps.option(camera, "gpsInfo") != null, 10000);
        assertEquals(139.25, ShootingSteps.option(camera, "gpsInfo").getAsJsonObject().get("lng").getAsDouble(), 0);

        host.current().findViewById(R.id.row_gps_always_send_switch).performClick();
        host.runUntil(() -> host.service(LocationService.class) == null, 5000);
    }

    @Test
    public void pluginListComesOverBluetoothAndStartingAPluginWantsWifi() throws Exception {
        onlyBluetooth();
        // The plugin screen opens with an empty list, so any plugin shown later has been read from
        // the camera.
        PluginSettingActivity.startView(host.current(), new ArrayList<Plugins>());
        host.runUntil(() -> host.current() instanceof PluginSettingActivity, 10000);

        // the list is read again from the camera when the plugin choice is closed
        ((PluginSettingActivity) host.current()).onClickSettingPluginButton(null);
        host.runUntil(() -> host.screen().contains("Remote Playback"), 20000);

        // Starting the first plugin row needs Wi-Fi, so with only Bluetooth the screen shows the
        // start-failed text.
        host.current().findViewById(R.id.btn_row_start_plugin1).performClick();
        host.runUntil(() -> host.screen().contains(host.current().getString(R.string.text_plugin_start_failed)), 20000);
    }

    @Test
    public void firmwareUploadAsksForTheCamerasWifiWhileOnlyBluetoothIsConnected() throws Exception {
        // A WebStandIn is added to the host's objects in this test only.
        onlyBluetooth(new WebStandIn());
        // the update was downloaded earlier
        Context app = RuntimeEnvironment.getApplication();
        // The file is written before the firmware screen is launched, so it is already there when
        // the screen starts.
        try (FileOutputStream file = app.openFileOutput("fw_2.40.1_diff.frm", Context.MODE_PRIVATE)) {
            file.write(new byte[1024]);
        }
        host.launch(FirmwareUpdateActivity.class);
        // The upload button exists only once the screen has loaded, which is waited for up to
        // 20000 ms.
        host.runUntil(() -> host.current().findViewById(R.id.start_upload) != null, 20000);

        host.current().findViewById(R.id.start_upload).performClick();
        // The upload wants the camera's Wi-Fi, which onlyBluetooth switched off, so the
        // failed-to-connect text appears.
        host.runUntil(() -> host.screen().contains(app.getString(R.string.text_failed_to_wifi_connect)), 20000);
    }

    /**
     * The phone paired with the camera earlier (the Bluetooth setting), is now off the camera's
     * Wi-Fi and keeps the Bluetooth link; the album is shown.
     */
    private ThetaServiceInterface onlyBluetooth(Object... standIns) throws Exception {
        // The camera and its Bluetooth side always come first, and any objects passed by the
        // caller follow them.
        List<Object> all = new ArrayList<>(List.of(camera, bluetooth));
        all.addAll(Arrays.asList(standIns));
        host = AppHost.start(all.toArray());
        ThetaApplication app = (ThetaApplication) RuntimeEnvironment.getApplication();
        JsonObject uuid = new JsonObject();
        uuid.addProperty("uuid", ThetaApplication.getAppUuid());
        // Pairing: the app's UUID is registered on the camera, and the device name in its reply is
        // saved in the preferences the app reads for the Bluetooth device.
        String device = camera.execute("camera._setBluetoothDevice", uuid).getAsJsonObject("results")
                .get("deviceName").getAsString();
        PrefSettingOptionsUtil.setBluetoothDevicePref(app.getSharedPreferences("RICOH_THETA", 0), device);
        JsonObject options = new JsonObject();
        // Bluetooth power is set through camera.setOptions; the camera's WLAN is then turned off
        // and the phone joins the home network, so only the Bluetooth path reaches the camera.
        options.addProperty("_bluetoothPower", "ON");
        JsonObject parameters = new JsonObject();
        parameters.add("options", options);
        camera.execute("camera.setOptions", parameters);
        camera.setWlan(false);
        host.joinWifi("home");

        // The connect callbacks do nothing; readiness is found by polling getThetaService.
        app.startServiceConnection(new ThetaApplication.ServiceConnectListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        });
        host.runUntil(() -> ThetaApplication.getThetaService() != null, 20000);
        ThetaServiceInterface service = ThetaApplication.getThetaService();
        // The album is opened before connectBle, so a screen is current while the link is being
        // made.
        host.launch(TimelineAlbumActivity.class);
        service.connectBle(device, ThetaApplication.getAppUuid());
        // the screens opened next close themselves without the link and the camera's info
        host.runUntil(() -> bleConnected(service) && ThetaController.info != null, 20000);
        return service;
    }

    private static boolean bleConnected(ThetaServiceInterface service) {
        try {
            // A RemoteException becomes an AssertionError, so this method can serve as a plain
            // boolean condition for runUntil.
            return service.ConnectionStatusToThetaByBle() == BleConnectStatus.CONNECTED;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Parameters for camera.listFiles: files of every type and at most 10 entries, which is enough
     * for the one file expected.
     */
    private static JsonObject listFiles() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("fileType", "all");
        parameters.addProperty("entryCount", 10);
        return parameters;
    }
}
