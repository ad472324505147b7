/*
 * Wraps the Android Wi-Fi, connectivity and telephony services in static helpers. They read the
 * current SSID, classify it (a name ending in ".OSC" counts as a camera network with no internet),
 * list saved networks, and switch between Wi-Fi and the carrier network. getSSID underlies
 * getWifiSsid, and the OSC and internet checks build on that. The switch methods block the calling
 * thread in 500 ms polling loops and finish in waitCommunication, so callers should keep them off
 * the UI thread. An interrupt ends any wait with false and restores the interrupt flag, and no
 * state is kept between calls.
 */
package com.galvitro.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvitro.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WifiController {

    /**
     * The switch loops poll at most 12 times, SWITCH_CHECK_WAIT_MILLIS apart, about 6 s in all.
     */
    private static final int SWITCH_CHECK_WAIT_COUNT = 12;
    public static final int SWITCH_CHECK_WAIT_MILLIS = 500;
    /**
     * waitCommunication polls this many times, 500 ms apart, for about 4 s in all.
     */
    public static final int USABLE_CHECK_WAIT_COUNT = 8;

    /**
     * Returns the connected SSID without quotes. It returns null when Wi-Fi is not enabled, when
     * the SSID is null, "0x" or empty, or when the signal is too weak.
     */
    public static String getSSID(WifiManager wifiManager) {
        String currentSSID = null;
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // calculateSignalLevel with 5 levels yields 0 to 4. Requiring at least 1 treats the
            // weakest bucket as not connected, so a link about to drop reports null.
            if (wifiInfo.getSSID() != null && !wifiInfo.getSSID().equals("0x") && !wifiInfo.getSSID().equals("") && WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5) >= 1) {
                // The platform returns text SSIDs in double quotes, so "\"Home\"" becomes Home and
                // later endsWith and equals checks see the bare name.
                currentSSID = wifiInfo.getSSID().replace("\"", "");
            }
        }
        return currentSSID;
    }

    /**
     * True only when a usable Wi-Fi SSID ends with ".OSC"; a null SSID from getSSID gives false.
     */
    public static boolean isConnectedToOsc(Context context) {
        String ssid = getWifiSsid(context);
        return ssid != null && ssid.endsWith(".OSC");
    }

    /**
     * With Wi-Fi off the answer is the mobile data state. With Wi-Fi on, an SSID ending in ".OSC"
     * gives false even when mobile data is on, a null SSID falls back to mobile data, and any
     * other SSID gives true.
     */
    public static boolean isConnectedToInternet(Context context) {
        boolean ret = false;
        boolean mobileConnected = isMobileDataCommunication(context);
        boolean otherConnected = false;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            ret = mobileConnected;
        } else {
            String ssid = getWifiSsid(context);
            // Not connected to the internet while on a camera network
            if (ssid == null || !ssid.endsWith(".OSC")) {
                // Inside this branch a non-null SSID cannot end with ".OSC", so any other named
                // Wi-Fi network is counted as internet-capable.
                if (ssid != null && !ssid.endsWith(".OSC")) {
                    otherConnected = true;
                }
                if ((mobileConnected || otherConnected)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * True only when the active network is mobile, the SIM is ready and the data-enabled getter,
     * reached by reflection, reports true. A missing telephony service, no active network or any
     * reflection failure gives false.
     */
    private static boolean isMobileDataCommunication(Context context) {
        /* Get TelephonyManager object */
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        boolean ret = false;
        if (nInfo != null && telManager != null) {
            if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE && telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                // From Lollipop the getter is looked up on the TelephonyManager, before that on
                // the ConnectivityManager. getDeclaredMethod searches only the runtime class
                // itself, and setAccessible lets a non-public declaration be called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Class<?> telManagerClass = Class.forName(telManager.getClass().getName());
                        Method method = telManagerClass.getDeclaredMethod("getDataEnabled");
                        method.setAccessible(true);
                        // The boxed result of invoke is unboxed by the cast to boolean.
                        ret = (boolean) method.invoke(telManager);
                    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                        ret = false;
                    }
                } else {
                    try {
                        Class<?> cmClass = Class.forName(cm.getClass().getName());
                        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                        method.setAccessible(true);
                        ret = (boolean) method.invoke(cm);
                    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                        ret = false;
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Looks up the WifiManager from the context and defers to getSSID, so the same quote stripping
     * and signal threshold apply.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String currentSSID = WifiController.getSSID(wifiManager);
        return currentSSID;
    }

    /**
     * Get the set of Wi-Fi networks excluding Theta
     */
    public static List<String> getConfiguredGeneralNetworkList(
            WifiManager wifiManager, Activity activity) {
        // The mobile network label comes first when mobile data is on. It is followed by each
        // saved SSID without quotes, except empty ones, those starting with "THETA" and those
        // ending with ".OSC". Example: saved "\"Home\"", "\"Cafe.OSC\"" and "\"\"" give [label,
        // Home]. Duplicates are kept in platform order.
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        List<String> configuredNetworkList = new ArrayList<>();

        // This runs before the null check, so the mobile entry is returned even when the platform
        // gives no saved networks.
        if (isMobileDataCommunication(activity)) {
            // status if mobile network is available
            configuredNetworkList.add(activity.getString(R.string.text_mobile_network));
        }
        // getConfiguredNetworks() may return null
        if (wifiConfigList == null) {
            return configuredNetworkList;
        }
        for (int i = 0; i < wifiConfigList.size(); i++) {
            // A null SSID stays null here instead of throwing, and the next check drops it.
            String ssid = wifiConfigList.get(i).SSID == null ? null : wifiConfigList.get(i).SSID.replace("\"", "");
            // exclude empty SSID
            if (ssid == null || ssid.isEmpty()) {
                continue;
            }
            // exclude Theta one
            if (ssid.startsWith("THETA")) {
                continue;
            }
            // exclude .OSC networks
            if (ssid.endsWith(".OSC")) {
                continue;
            }
            configuredNetworkList.add(ssid);
        }

        return configuredNetworkList;
    }

    /**
     * Get the set of Theta Wi-Fi networks
     */
    public static List<String> getConfiguredCameraList(WifiManager wifiManager) {
        // Returns the saved SSIDs that end in ".OSC", with quotes stripped, in platform order. A
        // "THETA" prefix alone does not qualify. The list is empty when none match or the platform
        // returns null.
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        List<String> configuredThetaList = new ArrayList<>();
        // getConfiguredNetworks() may return null
        if (wifiConfigList == null) {
            return configuredThetaList;
        }

        for (int i = 0; i < wifiConfigList.size(); i++) {
            String thetaSsid = wifiConfigList.get(i).SSID == null ? null : wifiConfigList.get(i).SSID.replace("\"", "");
            if (thetaSsid == null || thetaSsid.isEmpty()) {
                continue;
            }
            if (thetaSsid.endsWith(".OSC")) {
                configuredThetaList.add(thetaSsid);
            }
        }

        return configuredThetaList;
    }

    /**
     * Turns Wi-Fi off, waits up to about 6 s for it to report disabled, then spends about 4 s in
     * waitCommunication. Unless interrupted, the result reflects whatever network is active
     * afterwards, even if Wi-Fi never turned off. An interrupt returns false at once.
     */
    public static boolean switchToCarrierNetwork(WifiManager wifiManager, ConnectivityManager cm) {
        // switch to 3G/LTE network
        wifiManager.setWifiEnabled(false);
        // Each pass sleeps only while Wi-Fi still reports enabled, so a fast disable adds no delay
        // before waitCommunication.
        for (int i = 0; i < SWITCH_CHECK_WAIT_COUNT; i++) {
            boolean isWifiOn = wifiManager.isWifiEnabled();
            if (isWifiOn) {
                // wait if wifi is not disabled yet
                try {
                    Thread.sleep(SWITCH_CHECK_WAIT_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt is logged, the flag is restored, and the wait ends.
                    Log.d("WifiController", "InterruptedException : 3G/LTE connection wait err", e);
                    Thread.currentThread().interrupt();
                    return false;
                }
            } else {
                // Leave the loop immediately if wifi is disabled
                break;
            }
        }
        boolean result = waitCommunication(cm);
        return result;
    }

    /**
     * Connects to a saved network by bare SSID, so "Home" matches a saved "\"Home\"". It returns
     * false when the manager is null, Wi-Fi is off or no saved entry matches. Otherwise it enables
     * that entry, waits up to about 6 s for getSSID to report it, then about 4 s in
     * waitCommunication.
     */
    public static boolean switchToWifiNetwork(WifiManager wifiManager, String ssid, ConnectivityManager cm) {
        WifiConfiguration confWifi = null;
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }

        // If the same SSID is saved twice, the first matching entry wins.
        for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
            if (wc.SSID != null && wc.SSID.replace("\"", "").equals(ssid)) {
                confWifi = wc;
                break;
            }
        }
        if (confWifi == null) {
            return false;
        }
        // Passing true asks the platform to disable the other saved networks so it attaches to
        // this one; enableAllNetworks can re-enable them.
        wifiManager.enableNetwork(confWifi.networkId, true);
        String currentSSID = null;
        // Polling through getSSID means a signal below level 1 counts as not yet connected.
        for (int i = 0; i < SWITCH_CHECK_WAIT_COUNT; i++) {
            currentSSID = WifiController.getSSID(wifiManager);
            // Leave the loop immediately if wifi is connected
            if (currentSSID != null && currentSSID.equals(ssid)) {
                break;
            } else {
                try {
                    // wait if wifi is not connected yet
                    Thread.sleep(SWITCH_CHECK_WAIT_MILLIS);
                } catch (InterruptedException e) {
                    Log.d("SettingTopActivity", "InterruptedException : wifi connection wait err", e);
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        boolean completeConnect = false;
        // Check if SSID connected
        if (currentSSID != null && currentSSID.equals(ssid)) {
            completeConnect = waitCommunication(cm);
        }
        return completeConnect;
    }

    /**
     * Shows a ConnectWifiDialog and returns at once; the listener is called later from the dialog
     * callback. After the user returns from Wi-Fi settings, success means the phone is no longer
     * on a ".OSC" network, which includes having no Wi-Fi at all. A cancel goes straight to
     * onCancel.
     */
    public static void switchNetworkToInternet(final Context context, final FragmentManager fragmentManager,
                                               final int title,
                                               final int message,
                                               final NetworkSwitcher.Listener listener) {
        ConnectWifiDialog connectWifiDialog = new ConnectWifiDialog(title, message, new ConnectWifiDialog.CallbackResult() {

            @Override
            public void onWifiSettingResult() {
                // Only checks that the camera network was left, not that any internet route
                // exists.
                boolean connected = !isConnectedToOsc(context);
                if (connected) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }


        });

        connectWifiDialog.showAllowingStateLoss(fragmentManager);
    }


    /*
     * Check the connected line. It takes 4 seconds.
     * @return true：Successful connection false：Can't connect
     */
    public static boolean waitCommunication(ConnectivityManager cm) {
        boolean isConnected = false;
        // All 8 polls always run, so the call lasts about 4 s even when connected at once. The
        // result is true if any poll saw a connected active network, even if it dropped
        // afterwards.
        for (int i = 0; i < USABLE_CHECK_WAIT_COUNT; i++) {
            /* Check if connected */
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    isConnected = true;
                }

            }
            /* Wait until the connection is completed */
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.d("SettingTopActivity", "InterruptedException : Network connection wait err", e);
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return isConnected;
    }

    /**
     * Enable all configured networks
     */
    public static void enableAllNetworks(WifiManager wifiManager) {
        if (wifiManager.getConfiguredNetworks() != null) {
            for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
                // Passing false re-enables each saved network without disabling the others,
                // undoing the exclusive enable in switchToWifiNetwork.
                wifiManager.enableNetwork(wc.networkId, false);
            }
        }
    }


    /**
     * Sets a new passphrase on the first saved entry whose bare SSID matches. It returns false
     * when the manager is null, Wi-Fi is off or no entry matches; no reconnect is triggered here.
     */
    public static boolean updateWifiPassword(WifiManager wifiManager, String ssid, String password) {
        WifiConfiguration confWifi = null;
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }

        for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
            if (wc.SSID != null && wc.SSID.replace("\"", "").equals(ssid)) {
                confWifi = wc;
                break;
            }
        }
        if (confWifi == null) {
            return false;
        }

        int netWorkId = confWifi.networkId;
        // The double quotes mark the key as a text passphrase rather than hex, so secret becomes
        // "\"secret\"".
        confWifi.preSharedKey = "\"" + password + "\"";
        int resultNetWork = wifiManager.updateNetwork(confWifi);

        // updateNetwork returns the network id on success and -1 on failure, so equality with the
        // original id is the success test.
        return netWorkId == resultNetWork;
    }
}
