/*
 * Carries capture-screen changes from any sender to a listener through the in-process
 * LocalBroadcastManager. The static sendBroadcast overloads put a ShootingModeStatus, and
 * optionally a camera file URL, into an intent with a fixed action. Each instance made by
 * getInstance registers itself for that action when it is built, and onReceive maps the status to
 * one ScreenTypeCallback method. An instance keeps receiving until destroy unregisters it, so each
 * getInstance call needs a matching destroy.
 */
package com.galvitro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galvitro.view.shooting.ShootingModeStatus;

public class ChangeCapturingScreenReceiver extends BroadcastReceiver {

    /**
     * Extra keys shared by the senders and onReceive; the status travels as a Serializable enum,
     * while the message is set only by the three-argument sendBroadcast.
     */
    private static final String INTENT_SCREEN_STATUS = "screen.status";
    private static final String INTENT_SCREEN_MESSAGE = "screen.message";


    /**
     * Used both for the intent filter and for every intent sent here, so the filter matches only
     * intents carrying this action.
     */
    private static final String ACTION_SCREEN_CHANGE = "com.galvitro.theta.screen.action";

    private LocalBroadcastManager manager;

    private ScreenTypeCallback callback;

    /**
     * Screen transitions the owner reacts to; onReceive calls at most one of these methods per
     * broadcast.
     */
    public interface ScreenTypeCallback {
        // normal
        void toSingleShooting();
        void toIntervalShooting();
        void toAutoBracketShooting();
        void toCompositeShooting();

        // others
        void toSelfTimerStandby();
        void toSelfTimerCountDowning();
        void toVideoStandby();
        void toVideoCapturing();
        void toOtherStandby();
        void toLiveStreaming();
        void toPictureTransferring();

        // errors
        void toFileUriChange(String cameraFileUrl);
        void toCameraDisconnect();
        void toCameraBusy();
    }

    /**
     * プライベートコンストラクタ
     */
    private ChangeCapturingScreenReceiver(final Context context, final ScreenTypeCallback callback) {
        this.callback = callback;

        // ブロードキャストレシーバー登録を行う
        manager = LocalBroadcastManager.getInstance(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SCREEN_CHANGE);
        // Because registration happens here, the instance starts receiving as soon as it is built;
        // a second instance registers separately, and both then get every broadcast.
        manager.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_SCREEN_CHANGE.equals(action)) {
            // Null when the broadcast came from the two-argument sendBroadcast, in which case
            // toFileUriChange receives null.
            String message = intent.getStringExtra(INTENT_SCREEN_MESSAGE);
            // Both sendBroadcast overloads put a ShootingModeStatus under this key.
            ShootingModeStatus thetaEvent = (ShootingModeStatus)intent.getSerializableExtra(INTENT_SCREEN_STATUS);
            // Statuses without a case here produce no callback.
            switch (thetaEvent) {
                case OTHER_STANDBY:
                    callback.toOtherStandby();
                    break;
                case SELF_TIMER_STANDBY:
                    callback.toSelfTimerStandby();
                    break;
                case VIDEO_STANDBY:
                    callback.toVideoStandby();
                    break;
                case SINGLE_SHOOTING:
                    callback.toSingleShooting();
                    break;
                case COMPOSITE_SHOOTING:
                    callback.toCompositeShooting();
                    break;
                case SELF_TIMER_COUNT_DOWNING:
                    callback.toSelfTimerCountDowning();
                    break;
                case VIDEO_CAPTURING:
                    callback.toVideoCapturing();
                    break;
                case LIVE_STREAMING:
                    callback.toLiveStreaming();
                    break;
                case FILE_URI_CHANGE:
                    callback.toFileUriChange(message);
                    break;
                case CAMERA_DISCONNECT:
                    callback.toCameraDisconnect();
                    break;
                case CAMERA_BUSY:
                    callback.toCameraBusy();
                    break;
            }
        }
    }

    /**
     * インスタンスを取得する.
     *
     * @param callback 画面遷移コールバック
     * @return 本クラスのインスタンス
     */
    public static ChangeCapturingScreenReceiver getInstance(final Context context, final ScreenTypeCallback callback) {
        // Builds and registers a new instance on every call rather than reusing one.
        return new ChangeCapturingScreenReceiver(context, callback);
    }

    /**
     * 終了処理.
     */
    public void destroy() {
        // Call this once per instance; after it, this instance receives no more broadcasts.
        manager.unregisterReceiver(this);
    }

    /**
     * ブロードキャストを送信する.(シンプルにイベントを通知)
     *
     */
    public static void sendBroadcast(final Context context, ShootingModeStatus sms) {
        Intent intent = new Intent(ACTION_SCREEN_CHANGE);
        intent.putExtra(INTENT_SCREEN_STATUS, sms);

        // The application context keeps the sender independent of the caller's lifetime, and the
        // process-wide manager still reaches receivers registered with any context.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }
    /**
     * ブロードキャストを送信する.(シンプルにイベントを通知)
     *
     */
    public static void sendBroadcast(final Context context, ShootingModeStatus sms, String cameraFileUrl) {
        Intent intent = new Intent(ACTION_SCREEN_CHANGE);
        intent.putExtra(INTENT_SCREEN_STATUS, sms);
        // Use this overload for FILE_URI_CHANGE, because that callback reads the URL from this
        // extra.
        intent.putExtra(INTENT_SCREEN_MESSAGE, cameraFileUrl);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }
}
