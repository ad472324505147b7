/*
 * Chooses and opens the capture screen that matches the saved shooting settings, and can finish
 * the screen that asked for it. choiceShootingActivity reads the shooting options and an integer
 * still-capture mode from the same private preferences, plus the camera info held in
 * ThetaController.info; a video capture mode wins over the still mode. Composite and bracket
 * screens open only when their firmware check passes. Otherwise, or when the check throws, the
 * stored mode is reset to 0 and the normal screen opens instead. Every launch goes through the
 * private startShootingActivity, which reuses an existing instance of the target screen.
 */
package com.galvitro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvitro.entity.CameraFirmVersion;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.ThetaLibUtil;

public class ShootingActivityHandler {


    /**
     * Notified through onError when no camera info is loaded; only startShootingActivity(Activity,
     * CallBack) passes one in.
     */
    public interface CallBack{
        void onError();
    }

    /**
     *機能   ：撮影モードに応じた撮影画面に変更し、元の画面を終了する
     *引数   ：activity
     */
    public static void changeShootingActivity(Activity activity){
        // With isFinish true the caller is finished after the new screen starts, but not when the
        // caller already is the chosen screen, because that path returns early.
        choiceShootingActivity(activity, true, null);
    }

    /**
     *機能   ：撮影モードに応じた撮影画面に遷移する
     *        カメラ情報が取得できていない場合はcallbackのonErrorを呼ぶ
     *引数   ：activity, callback
     */
    public static void startShootingActivity(Activity activity, CallBack callback){
        choiceShootingActivity(activity, false, callback);
    }

    public static ThetaServiceInterface theta;
    private static String TAG = ShootingActivityHandler.class.getSimpleName();

    private static void choiceShootingActivity(Activity activity, final boolean isFinish, CallBack callback){
        SharedPreferences settings = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        InfoResponseBody info = ThetaController.info;
        // The error path needs a callback; with a null callback, as from changeShootingActivity,
        // the method carries on without returning early.
        if (info == null && callback != null){
            callback.onError();
            return;
        }
        // Obtain a Firmware version of the connected camera.
        CameraFirmVersion firmVersion = new CameraFirmVersion(info);

        if(ThetaLibUtil.CAPTURE_MODE_VIDEO.contains(PrefSettingOptionsUtil
                .loadShootingOptions(settings).getCaptureMode())){
            // Already on the target screen: return without starting or finishing anything, so the
            // current screen stays.
            if (activity instanceof MovieActivity) return;
            startShootingActivity(activity, MovieActivity.class);
            if (isFinish) activity.finish();
        } else {
            // A missing key reads as 0, the normal mode; a value outside 0 to 4 matches no case,
            // so nothing starts and the caller is not finished.
            int STILL_CAPTURE_MODE = settings.getInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);

            switch(STILL_CAPTURE_MODE){
                // Normal picture taking mode.
                case 0:
                    if (activity instanceof ShootingActivity) return;
                    startShootingActivity(activity, ShootingActivity.class);
                    if (isFinish) activity.finish();
                    break;
                // Interval photography mode
                case 1:
                    // Interval, composite and self-timer screens are refreshed in place from their
                    // capture progress instead of being relaunched.
                    if (activity instanceof IntervalActivity) {
                        ((IntervalActivity) activity).changeViewByCaptureProgress();
                        return;
                    }
                    startShootingActivity(activity, IntervalActivity.class);
                    if (isFinish) activity.finish();
                    break;
                // Composite mode
                case 2:
                    if (activity instanceof CompositeActivity) {
                        ((CompositeActivity) activity).changeViewByCaptureProgress();
                        return;
                    }
                    // Both the unsupported branch and the exception branch store mode 0 with a
                    // synchronous commit, so the next choice goes straight to the normal screen
                    // without repeating the firmware check.
                    try{
                        if (firmVersion.canDoComposite()) {
                            startShootingActivity(activity, CompositeActivity.class);
                        } else {
                            SharedPreferences.Editor edit = settings.edit();
                            edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);
                            edit.commit();
                            startShootingActivity(activity, ShootingActivity.class);
                        }
                    } catch (ThetaApplicationException e){
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);
                        edit.commit();
                        startShootingActivity(activity, ShootingActivity.class);
                    }
                    if (isFinish) activity.finish();
                    break;
                // Self timer picture taking mode
                case 3:
                    if (activity instanceof SelfTimerActivity) {
                        ((SelfTimerActivity) activity).changeViewByCaptureProgress();
                        return;
                    }
                    startShootingActivity(activity, SelfTimerActivity.class);
                    if (isFinish) activity.finish();
                    break;
                // Bracket mode
                case 4:
                    // Unlike the three refreshed modes, the bracket screen is left as it is when
                    // it is already showing.
                    if (activity instanceof BracketModeActivity) return;
                    try{
                        if(firmVersion.canDoBracket()) {
                            startShootingActivity(activity, BracketModeActivity.class);
                        } else {
                            SharedPreferences.Editor edit = settings.edit();
                            edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);
                            edit.commit();
                            startShootingActivity(activity, ShootingActivity.class);
                        }
                    } catch (ThetaApplicationException e){
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putInt("SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE", 0);
                        edit.commit();
                        startShootingActivity(activity, ShootingActivity.class);
                    }
                    if (isFinish) activity.finish();
                    break;
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of clazz in the task to the front and
     * drops the screens above it, instead of stacking a second copy.
     */
    private static void startShootingActivity(Activity activity, Class<? extends Activity> clazz)
    {
        Intent intent = new Intent(activity, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

}
