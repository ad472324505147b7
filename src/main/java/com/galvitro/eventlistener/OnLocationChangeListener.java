/*
 * Subclasses receive location fixes through onLocationChanged, while this base class manages the
 * LocationManager subscriptions. startLocationUpdate registers a GPS status listener, picking the
 * GnssStatus callback or the GpsStatus listener by SDK level. It then subscribes to the GPS and
 * network providers that are enabled at that moment, both at 5 s and 1 m. GPS fixes are always
 * forwarded. Network fixes are forwarded only while GPS is disabled or its last status event is
 * not a first fix. stopLocationUpdate removes both location listeners and whichever status
 * listener start chose.
 */
package com.galvitro.eventlistener;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public abstract class OnLocationChangeListener {

    /**
     * Minimum time and distance between updates, passed to both providers.
     */
    private final int GPS_UPDATE_INTERVAL_TIME = 5000; // msec
    private final int GPS_UPDATE_INTERVAL_METER = 1; // meters


    public static final String DEFAULT_DATUM = "WGS84";

    private LocationManager locationManager;
    /**
     * GPS fixes go to the subclass with no further test.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("OnLocationChangeList...", "gps location changed");
            OnLocationChangeListener.this.onLocationChanged(location);
        }
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("OnLocationChangeList...", "network location changed");
            // The GPS state is checked at each network fix, so network fixes stop as soon as GPS
            // reports a first fix and resume when it reports a stop.
            if (willUseNetworkLocation()) {
                OnLocationChangeListener.this.onLocationChanged(location);
            }
        }
        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Satellite status events come often and are ignored, so gpsStatus keeps the last
            // start, stop or first-fix event.
            if (GpsStatus.GPS_EVENT_SATELLITE_STATUS != event) {
                gpsStatus = event;
            }
        }
    };

    /**
     * Android 12 (S) and later refuse GpsStatus listeners; there the same start, stop and
     * first-fix events come through GnssStatus.
     */
    private GnssStatus.Callback gnssStatusCallback;

    /**
     * Written by whichever status listener is registered and read by willUseNetworkLocation. It
     * starts at 0, which is not GPS_EVENT_FIRST_FIX, so network fixes pass until GPS reports its
     * first fix.
     */
    private int gpsStatus;

    public OnLocationChangeListener(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public abstract void onLocationChanged(final Location location);

    public void startLocationUpdate() {
        Log.d("THETA LOG", "startLocationUpdate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The callback maps GNSS events onto the GpsStatus constants, so
            // willUseNetworkLocation works the same on both SDK paths. A new callback is made on
            // each start.
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    gpsStatus = GpsStatus.GPS_EVENT_STARTED;
                }
                @Override
                public void onStopped() {
                    gpsStatus = GpsStatus.GPS_EVENT_STOPPED;
                }
                @Override
                public void onFirstFix(int ttffMillis) {
                    gpsStatus = GpsStatus.GPS_EVENT_FIRST_FIX;
                }
            };
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
        // A provider that is disabled here is not subscribed, and enabling it later has no effect
        // until startLocationUpdate is called again.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d("OnLocationChangeList...", "GPS is enabled");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    GPS_UPDATE_INTERVAL_TIME,
                    GPS_UPDATE_INTERVAL_METER,
                    gpsLocationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d("OnLocationChangeList...", "Network location is enabled");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    GPS_UPDATE_INTERVAL_TIME,
                    GPS_UPDATE_INTERVAL_METER,
                    networkLocationListener);
        }
    }

    public void stopLocationUpdate() {
        Log.d("THETA LOG", "stopLocationUpdate");
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
        // gnssStatusCallback is non-null only after start has taken the newer SDK path, so it
        // tells which kind of status listener to remove.
        if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    // Network location is used while GPS is disabled or has no fix
    private boolean willUseNetworkLocation() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            return true;
        }

        if (GpsStatus.GPS_EVENT_FIRST_FIX != gpsStatus) {
            return true;
        }
        return false;
    }
}
