/*
 * Starts an AppHost, creates LocationService through Robolectric, and feeds one GPS fix to the
 * shadow LocationManager. It then polls the camera's gpsInfo option until it appears and compares
 * lat, lng and _altitude with the fix.
 */
package com.galvitro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galvitro.ShootingSteps;
import com.galvitro.lib.ThetaController;
import com.galvitro.standin.host.AppHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * GPS tagging: while LocationService runs, the phone's position reaches the camera's gpsInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void sendsEachFixToTheCamera() throws Exception {
        // The phone is on the camera's Wi-Fi with GPS on, and the app has connected to the camera.
        AppHost host = AppHost.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ThetaController.getInstance(context, true);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only create() is run here; destroy() is called after the assertions.
            ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.6812);
            fix.setLongitude(139.7671);
            fix.setAltitude(40.0);
            fix.setTime(System.currentTimeMillis());
            // simulateLocation hands the fix to the listeners registered with the shadow
            // LocationManager.
            shadowOf(locationManager).simulateLocation(fix);

            JsonObject gpsInfo = null;
            // The loop runs up to 100 rounds with a 100 ms sleep each, about 10 seconds in all,
            // and stops as soon as gpsInfo is present.
            for (int i = 0; i < 100 && gpsInfo == null; i++) {
                // Each round first runs the work queued on the main looper, such as a posted
                // location callback, then sleeps so the send can reach the camera.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                // option gives null while the camera has no gpsInfo set, which keeps the loop
                // going.
                JsonElement option = ShootingSteps.option(host.camera(), "gpsInfo");
                if (option != null) {
                    gpsInfo = option.getAsJsonObject();
                }
            }
            assertNotNull("the camera got no gpsInfo", gpsInfo);
            // A tolerance of 1e-9 means the coordinates must arrive unchanged, not rounded.
            assertEquals(35.6812, gpsInfo.get("lat").getAsDouble(), 1e-9);
            assertEquals(139.7671, gpsInfo.get("lng").getAsDouble(), 1e-9);
            assertEquals(40.0, gpsInfo.get("_altitude").getAsDouble(), 1e-9);
            service.destroy();
        } finally {
            host.stop();
        }
    }
}
