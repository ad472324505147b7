package com.galvitro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.facebook.FacebookSdk;
import com.galvitro.api.entity.UserSession;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.service.ThetaService;

import java.util.UUID;

/**
 * The application: binds service/ThetaService and hands its binder to the screens, and keeps what
 * the app shares while it runs (the connected camera's info, the web API session, the app's
 * Bluetooth uuid).
 */
public class ThetaApplication extends Application {

    private static final String SHARED_PREFERENCE_KEY_APP_UUID = "SHARED_PREFERENCE_KEY_APP_UUID";

    private static ThetaApplication instance;

    /**
     * Binder of ThetaService while the service is connected, null before and after.
     */
    private static ThetaServiceInterface thetaService;

    private InfoResponseBody infoResponseBody;

    private UserSession userSession;

    /**
     * Told when the binding started by startServiceConnection connects and disconnects.
     */
    public interface ServiceConnectListener {
        void onConnected();

        void onDisconnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The Facebook SDK (login, Graph posts) talks to the Facebook domain of the app's settings.
        FacebookSdk.setFacebookDomain(getString(R.string.facebook_domain));
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * @return the running application
     */
    public static ThetaApplication getInstance() {
        return instance;
    }

    /**
     * @return the binder of ThetaService, or null while the service is not connected
     */
    public static ThetaServiceInterface getThetaService() {
        return thetaService;
    }

    /**
     * Binds ThetaService, creating it if needed. Once it is connected, getThetaService returns its
     * binder and the listener is told.
     *
     * @param listener told on connection and disconnection
     */
    public void startServiceConnection(final ServiceConnectListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                thetaService = ThetaServiceInterface.Stub.asInterface(service);
                listener.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                thetaService = null;
                listener.onDisconnected();
            }
        };
        bindService(new Intent(this, ThetaService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The uuid by which the camera knows this app on Bluetooth. It is made on first use and kept
     * in the preferences, so it stays the same for the installation.
     *
     * @return the app's uuid
     */
    public static String getAppUuid() {
        SharedPreferences pref = instance.getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        String uuid = pref.getString(SHARED_PREFERENCE_KEY_APP_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(SHARED_PREFERENCE_KEY_APP_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * @return the versionName of the app's package, or "" if it cannot be read
     */
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @param infoResponseBody info of the camera the service has started a session with
     */
    public void setInfoResponseBody(InfoResponseBody infoResponseBody) {
        this.infoResponseBody = infoResponseBody;
    }

    /**
     * @return info of the camera of the last session, or null before any
     */
    public InfoResponseBody getInfoResponseBody() {
        return infoResponseBody;
    }

    /**
     * @return model of the camera of the last session, or null before any
     */
    public String getCameraModelName() {
        return infoResponseBody == null ? null : infoResponseBody.getModel();
    }

    /**
     * @param userSession session of the web API sign-in, null once it is used up
     */
    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }
}
