/*
 * Relays camera connection events (Wi-Fi or BLE connect and disconnect, plus a full disconnect)
 * from anywhere in the app to a listener through the in-process LocalBroadcastManager. Each static
 * send method puts one value of the private ThetaStatus enum into an intent with a fixed action.
 * An instance built by getInstance registers itself for that action, and onReceive turns the value
 * into the matching ThetaEventCallback call. destroy clears the callback and unregisters, so each
 * instance should be destroyed once when its owner goes away.
 */
package com.galvitro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ThetaEventReceiver extends BroadcastReceiver {
    private static final String TAG = "ThetaEventReceiver";
    /**
     * Private, so other classes cannot create the status values that onReceive switches on.
     */
    private enum ThetaStatus{
        THETA_STATUS_WIFI_CONNECT,
        THETA_STATUS_WIFI_DISCONNECT,
        THETA_STATUS_BLE_CONNECT,
        THETA_STATUS_BLE_DISCONNECT,
        THETA_STATUS_DISCONNECT,
    }

    /**
     * Extra key under which the enum value is stored as a Serializable.
     */
    private static final String INTENT_THETA_STATUS = "theta.status";

    /**
     * Shared by the intent filter and every send method, so these broadcasts reach only receivers
     * of this class.
     */
    private static final String ACTION_THETA_EVENT = "com.galvitro.theta.event.action";

    private LocalBroadcastManager manager;

    private ThetaEventCallback callback;

    /**
     * Owner's handlers; while the callback is set, each delivered broadcast triggers exactly one
     * of them.
     */
    public interface ThetaEventCallback {
        void onWifiConnect();
        void onWifiDisconnect();
        void onBleConnect();
        void onBleDisconnect();
        void onDisconnect();
    }

    /**
     * プライベートコンストラクタ
     */
    private ThetaEventReceiver(final Context context, final ThetaEventCallback callback) {
        this.callback = callback;

        // ブロードキャストレシーバー登録を行う
        manager = LocalBroadcastManager.getInstance(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_THETA_EVENT);
        // Registration happens on construction, so every getInstance call adds another receiver
        // that gets every event.
        manager.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The callback check drops any delivery that reaches this instance after destroy has
        // cleared it.
        if (ACTION_THETA_EVENT.equals(action) && callback != null) {
            // Other classes cannot create ThetaStatus values, so a non-null extra here was put by
            // one of the send methods below.
            ThetaStatus thetaEvent = (ThetaStatus)intent.getSerializableExtra(INTENT_THETA_STATUS);
            switch (thetaEvent) {
                case THETA_STATUS_WIFI_CONNECT:
                    Log.d(TAG, "THETA_STATUS_WIFI_CONNECT");
                    callback.onWifiConnect();
                    break;
                case THETA_STATUS_WIFI_DISCONNECT:
                    Log.d(TAG, "THETA_STATUS_WIFI_DISCONNECT");
                    callback.onWifiDisconnect();
                    break;
                case THETA_STATUS_BLE_CONNECT:
                    Log.d(TAG, "THETA_STATUS_BLE_CONNECT");
                    callback.onBleConnect();
                    break;
                case THETA_STATUS_BLE_DISCONNECT:
                    Log.d(TAG, "THETA_STATUS_BLE_DISCONNECT");
                    callback.onBleDisconnect();
                    break;
                case THETA_STATUS_DISCONNECT:
                    Log.d(TAG, "THETA_STATUS_DISCONNECT");
                    callback.onDisconnect();
                    break;
                // Every enum value has a case above, so this branch is reached only if a value is
                // added to ThetaStatus without a matching case.
                default:
                    break;
            }
        }
    }

    /**
     * インスタンスを取得する.
     *
     * @param callback イベントコールバック
     * @return 本クラスのインスタンス
     */
    public static ThetaEventReceiver getInstance(final Context context, final ThetaEventCallback callback) {
        // Returns a new, registered instance on each call; instances share no state.
        return new ThetaEventReceiver(context, callback);
    }

    /**
     * 終了処理.
     */
    public void destroy() {
        // Cleared before unregistering, so onReceive ignores anything still delivered to this
        // instance.
        this.callback = null;
        manager.unregisterReceiver(this);
    }

    /**
     * ブロードキャストを送信する.(WiFiステータスがConnectされたことをBroadcast)
     *
     */
    public static void sendWifiConnectBroadcast(final Context context) {
        Intent intent = new Intent(ACTION_THETA_EVENT);
        intent.putExtra(INTENT_THETA_STATUS, ThetaStatus.THETA_STATUS_WIFI_CONNECT);

        // The application context keeps the sender independent of the caller's lifetime, and the
        // process-wide manager still reaches receivers registered with an activity context.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }

    /**
     * ブロードキャストを送信する.(WiFiステータスがDisconnectedになったことをBroadcast)
     *
     */
    public static void sendWifiDisConnectBroadcast(final Context context) {
        Intent intent = new Intent(ACTION_THETA_EVENT);
        intent.putExtra(INTENT_THETA_STATUS, ThetaStatus.THETA_STATUS_WIFI_DISCONNECT);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }

    /**
     * ブロードキャストを送信する.(BLEのステータスがConnectedになったことをBroadcast)
     *
     */
    public static void sendBleConnectBroadcast(final Context context) {
        Intent intent = new Intent(ACTION_THETA_EVENT);
        intent.putExtra(INTENT_THETA_STATUS, ThetaStatus.THETA_STATUS_BLE_CONNECT);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }

    /**
     * ブロードキャストを送信する.(BLEがDisconnected前提の時(Disconnectedとは別の場合のみ))
     *
     */
    public static void sendBleDisConnectBroadcast(final Context context) {
        // For a BLE drop that is reported apart from a full disconnect; a full disconnect goes
        // through sendDisConnectBroadcast instead.
        Intent intent = new Intent(ACTION_THETA_EVENT);
        intent.putExtra(INTENT_THETA_STATUS, ThetaStatus.THETA_STATUS_BLE_DISCONNECT);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }

    /**
     * ブロードキャストを送信する.(アプリケーションがDisconnected前提の時)
     *
     */
    public static void sendDisConnectBroadcast(final Context context) {
        Intent intent = new Intent(ACTION_THETA_EVENT);
        // Leads to onDisconnect in every registered instance that has not been destroyed.
        intent.putExtra(INTENT_THETA_STATUS, ThetaStatus.THETA_STATUS_DISCONNECT);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }
}
