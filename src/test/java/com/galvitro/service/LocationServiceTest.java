package com.galvitro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.standin.camera.CameraStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * GPS tagging: while LocationService runs, the phone's position reaches the camera's gpsInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void sendsEachFixToTheCamera() throws Exception {
        CameraStandIn camera = new CameraStandIn(ThetaController.THETA_V_MODEL_NAME,
                CameraStandIn.DEFAULT_FIRMWARE_VERSION, null);
        camera.start(CameraStandIn.DEFAULT_PORT);
        ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The phone is on the camera's Wi-Fi and the app has connected to it.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID("THETAYL00000001.OSC");
            shadowOf(wifiManager).setConnectionInfo(wifiInfo);
            // No Network to bind to (Robolectric's Network can't open a connection): requests
            // take the default route to the stand-in.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
            ThetaController.getInstance(context, true);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.6812);
            fix.setLongitude(139.7671);
            fix.setAltitude(40.0);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(fix);

            JsonObject gpsInfo = null;
            for (int i = 0; i < 100 && gpsInfo == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                JsonObject options = getOptions("gpsInfo");
                if (options != null && options.has("gpsInfo")) {
                    gpsInfo = options.getAsJsonObject("gpsInfo");
                }
            }
            assertNotNull("the camera got no gpsInfo", gpsInfo);
            assertEquals(35.6812, gpsInfo.get("lat").getAsDouble(), 1e-9);
            assertEquals(139.7671, gpsInfo.get("lng").getAsDouble(), 1e-9);
            assertEquals(40.0, gpsInfo.get("_altitude").getAsDouble(), 1e-9);
            service.destroy();
        } finally {
            camera.stop();
            ThetaController.setConnectStatus(ConnectOscApiStatus.UNCONNECTED);
        }
    }

    /**
     * The camera's options of that name, or null while it refuses the name (not set yet).
     */
    private static JsonObject getOptions(String name) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + CameraStandIn.DEFAULT_PORT + "/osc/commands/execute").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"name\":\"camera.getOptions\",\"parameters\":{\"optionNames\":[\"" + name
                    + "\"]}}").getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("results").getAsJsonObject("options");
        }
    }
}
