/*
 * Watches Wi-Fi network-state broadcasts and tells the camera service when the device joins or
 * leaves a camera network, recognised by an SSID ending in .OSC. On joining, it turns on the
 * service's connection monitor, runs a StartSessionTask in connect mode and records analytics.
 * After the device leaves, it waits for a second non-camera broadcast before turning the monitor
 * off and running the task in disconnect mode. The remembered SSID and the broadcast counter are
 * static, so this state is shared by all instances and carries over between broadcasts.
 */
package com.galvitro.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.galvitro.ThetaApplication;
import com.galvitro.ThetaServiceInterface;
import com.galvitro.connectiontask.StartSessionTask;
import com.galvitro.connectiontask.ThetaCommandResult;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.util.GoogleAnalyticsTracking;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Quoted SSID of the camera network last joined; reset to empty once the disconnect path has
     * run.
     */
    public static String connectThetaSsid = "";
    private static final String TAG = "NetworkStateReceiver";
    private ThetaApplication app = ThetaApplication.getInstance();
    /**
     * Counts network-state broadcasts that do not show a camera network; reset to 0 on joining and
     * after the disconnect path.
     */
    private static int count = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            ThetaServiceInterface thetaService = app.getThetaService();

            String ssid = "";
            WifiInfo wifiInfo = (WifiInfo) bundle.getParcelable(WifiManager.EXTRA_WIFI_INFO);
            if (wifiInfo != null) {
                // getSSID wraps a UTF-8 name in double quotes, which is why the suffix test below
                // includes the closing quote.
                ssid = wifiInfo.getSSID();
            }

            // Without the service, neither path runs, and the broadcast only increments the
            // counter.
            if (ssid.endsWith(".OSC\"") && thetaService != null) {
                count = 0;
                try {
                    thetaService.wifiConnectMonitor(true);
                } catch (RemoteException e) {
                    Log.d(TAG, "RemoteException@wifiConnectMonitor", e);
                }
                // THETAに接続しましたイベント
                new StartSessionTask(context, true, new StartSessionTask.CallBack() {
                    @Override
                    public void onComplete(InfoResponseBody info) {
                        GoogleAnalyticsTracking.track(context, "uiAction", "connect_theta", "success");
                        GoogleAnalyticsTracking.track(context, "uiAction", "theta_information", GoogleAnalyticsTracking.makeThetaInformationLabel(info.getFirmwareVersion(), info.getModel()));
                    }

                    @Override
                    public void onError(ThetaCommandResult commandResult) {
                        GoogleAnalyticsTracking.track(context, "uiAction", "connect_theta", "fail");
                    }
                }).execute();
                // Stored so that later non-camera broadcasts can tell a camera network had been
                // joined.
                connectThetaSsid = ssid;
            } else if (connectThetaSsid.endsWith(".OSC\"") && thetaService != null) {
                count += 1;
                // Example: after joining, count is 0; the first non-camera broadcast makes it 1,
                // and the second makes it 2 and runs the disconnect handling, so one transient
                // state change does not.
                if (count >= 2) {
                    try {
                        thetaService.wifiConnectMonitor(false);
                    } catch (RemoteException e) {
                        Log.d(TAG, "RemoteException@wifiConnectMonitor", e);
                    }
                    // THETAから切断しましたイベント
                    new StartSessionTask(context, false, new StartSessionTask.CallBack() {
                        @Override
                        public void onComplete(InfoResponseBody info) {
                            GoogleAnalyticsTracking.track(context, "uiAction", "connect_theta", "success");
                            GoogleAnalyticsTracking.track(context, "uiAction", "theta_information", GoogleAnalyticsTracking.makeThetaInformationLabel(info.getFirmwareVersion(), info.getModel()));
                        }

                        @Override
                        public void onError(ThetaCommandResult commandResult) {
                            GoogleAnalyticsTracking.track(context, "uiAction", "connect_theta", "fail");
                        }
                    }).execute();
                    connectThetaSsid = "";
                    count = 0;
                }
            } else {
                count += 1;
            }
        }
    }
}
