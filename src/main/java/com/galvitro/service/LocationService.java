package com.galvitro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.eventlistener.OnLocationChangeListener;
import com.galvitro.lib.http.entity.GpsInfo;
import com.galvitro.lib.http.entity.Options;

import java.util.Date;

/**
 * Follows the phone's location while it runs and sends each fix to the camera as its gpsInfo
 * option, so that the pictures taken get the position. The shooting screens run it while they are
 * shown; the Bluetooth setting keeps it running when GPS is always sent. The caller must hold
 * ACCESS_FINE_LOCATION.
 */
public class LocationService extends Service {

    private static final String TAG = "LocationService";

    private OnLocationChangeListener locationListener;

    public static void startService(Context context) {
        context.startService(new Intent(context, LocationService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, LocationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationListener = new OnLocationChangeListener(getApplicationContext()) {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "send location to the camera");
                GpsInfo gpsInfo = new GpsInfo(location.getLatitude(), location.getLongitude(),
                        location.getAltitude(), new Date(location.getTime()));
                // The result is not needed: a camera that is not connected gets the next fix.
                new SetOptionsAsyncTask(getApplicationContext(), new Options().setGpsInfo(gpsInfo), null)
                        .execute();
            }
        };
        locationListener.startLocationUpdate();
    }

    @Override
    public void onDestroy() {
        locationListener.stopLocationUpdate();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
