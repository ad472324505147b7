/*
 * Base activity for the app's screens: it wires the bottom navigation bar and the floating
 * shooting button, finds a camera on the local network over DNS-SD and connects to it, and keeps
 * sign-in tokens and sharing settings in one private preferences file. Clicks that need the camera
 * act at once when an OSC session is already up. Otherwise they store a follow-up in
 * startActivityCallback and hand off to ThetaSearcher, which discovers, resolves and connects
 * through GetInstanceAsyncTask, then routes by the callFrom tag it was started with. Before
 * opening camera screens, GetStateAsyncTask checks whether a plugin is running and shows a toast
 * instead if one is. Static fields (service handle, toasts, last connect status) are shared by
 * every subclass instance, and makeToast must run before any toast is shown. onResume also checks
 * the news feed when the last check is over an hour old and posts a status bar notification for
 * new items.
 */
package com.galvitro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.galvitro.api.ThetaApiConnector;
import com.galvitro.api.ThetaApiException;
import com.galvitro.api.entity.AccessToken;
import com.galvitro.camera.settingvalue.AppWlanFrequency;
import com.galvitro.connectiontask.GetConnectStatusAsyncTask;
import com.galvitro.connectiontask.GetInstanceAsyncTask;
import com.galvitro.connectiontask.GetStateAsyncTask;
import com.galvitro.connectiontask.SetOptionsAsyncTask;
import com.galvitro.entity.Facebook;
import com.galvitro.entity.News;
import com.galvitro.eventlistener.OnActivityStartListener;
import com.galvitro.lib.ThetaController;
import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.GpsInfo;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.lib.http.entity.ThetaConnectStatus;
import com.galvitro.receiver.ThetaEventReceiver;
import com.galvitro.service.LittlePlanet;
import com.galvitro.util.ConnectWifiDialog;
import com.galvitro.util.GoogleAnalyticsTracking;
import com.galvitro.util.NetworkSwitcher;
import com.galvitro.util.PrefSettingOptionsUtil;
import com.galvitro.util.RSSUtil;
import com.galvitro.util.WifiController;
import com.galvitro.view.SimpleProgressDialogFragment;
import com.galvitro.view.ThetaDialogFragment;
import com.galvitro.view.dialog.DigestAuthenticationDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * THETAアプリ共通のActivityクラス.
 * 
 */
public class ThetaBaseActivity extends AppCompatActivity implements DigestAuthenticationDialog.NoticeDialogListener {

    private static final String TAG = "ThetaBaseActivity";

    public static boolean rejectTransition = false;

    public static final String CALLBACK_IMAGE_FILE_NAME = "CALLBACK_IMAGE_FILE_NAME";

    /**
     * 戻り先のActivityを格納したExtraの定義.
     */
    public static final String CALLBACK_RETURN_ACTIVITY = "returnActivity";

    /**
     * RicohTheta用の共有プリファレンス名を定義.
     */
    public static final String SHARED_PREFERENCE_FILE_NAME = "RICOH_THETA";

    /**
     * Read with a default of true by the device-image tab: true or a missing key opens the
     * timeline album, and only a stored false opens the app album instead.
     */
    public static final String SHARED_PREFERENCE_KEY_HAS_SHOWN_TIMELINE_LAST_TIME = "SHARED_PREFERENCE_KEY_HAS_SHOWN_TIMELINE_LAST_TIME";

    public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    
    public static final int PERMISSION_REQUEST_FINE_LOCATION_FOR_GPS_ALWAYS_SWITCH = 5;
    
    public static final int PERMISSION_REQUEST_FINE_LOCATION_FOR_BLUETOOTH = 6;

    /**
     * NEWSのRSSを取得した日付を格納する共有プリファレンスのキーを定義.
     */
    private static final String SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS = "SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS";

    /**
     * 取得したRSSを格納する共有プリファレンスのキーを定義.
     */
    private static final String SHARED_PREFERENCE_KEY_NEWS_RSS = "SHARED_PREFERENCE_KEY_NEWS_RSS";

    /**
     * 今起動されている端末言語に応じたSHARED_PREFERENCE_KEY_NEWS_RSSを返す.
     *
     * @return Locale考慮版のSHARED_PREFERENCE_KEY_NEWS_RSS
     */
    public static String getsharedPreferenceKeyNewsRss() {
        // Appends the default locale's text form, for example the base key followed by "ja_JP", so
        // each device language keeps its own cached feed and comparisons never mix feeds of
        // different languages.
        return SHARED_PREFERENCE_KEY_NEWS_RSS + Locale.getDefault();
    }

    /**
     * 今起動されている端末言語に応じたSHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSSを返す.
     *
     * @return Locale考慮版の SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS
     */
    public static String getsharedPreferenceKeyDateGetNewsRss() {
        // Uses the same locale suffix as the feed key, so after a language change the stored check
        // time reads as 0 and the next onResume starts a news check at once.
        return SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS + Locale.getDefault();
    }

    /**
     * Wi-Fiの周波数を格納する共有プリファレンスのキーを定義.
     */
    public static final String SHARED_PREFERENCE_KEY_WLANFREQUENCY = "SHARED_PREFERENCE_KEY_WLANFREQUENCY";

    /**
     * Activity request codes. Each value is distinct within its own group, and the permission
     * request codes form a separate group that reuses some of the same numbers, such as 1 and 2.
     */
    protected static final int REQUEST_CODE_POST = 1;
    protected static final int REQUEST_CODE_SELECT_GALLERY_CONTENT = 2;
	public static final int PERMISSION_REQUEST_SAVE_SPHERE_IMAGE = 2;

    public static final String SHARED_PREFERENCE_KEY_DO_NOT_SHOW_ALERT_FILE_SIZE_DIALOG = "SHARED_PREFERENCE_KEY_DO_NOT_SHOW_ALERT_FILE_SIZE_DIALOG";

    public static final String SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE = "has_been_connected_to_camera_once";

    protected static final int REQUEST_CODE_OPEN_GALLERY_CONTENT = 3;
    protected static final int REQUEST_CODE_OPEN_NEWS_LIST = 4;

    public static final String SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO = "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO";

    public static final String SHARED_PREFERENCE_KEY_FIRM_JSON = "SHARED_PREFERENCE_KEY_FIRM_JSON";

    protected static final int REQUEST_CODE_SELECT_ALUBM_PHOTO = 5;

    protected static final int REQUEST_CODE_SINGLE_VIEW = 7;

    protected static final int REQUEST_CODE_POSTVIEW = 6;

    /**
     * Removed on its own by clearPrivacySetting and not touched by any other method shown here.
     */
    public static final String SHARED_PREFERENCE_KEY_PRIVACY_USER_DEFAULT = "privacy_choice";

    protected static final int REQUEST_CODE_LOGINSTART = 8;
	public static final int PERMISSION_REQUEST_START_SPHERE_VIEW = 3;
    public static final String SHARED_PREFERENCE_KEY_WHITE_BALANCE_VALUE = "SHARED_PREFERENCE_KEY_WHITE_BALANCE_VALUE";
    public static final String SHARED_PREFERENCE_KEY_MOVIE_IMAGE_SIZE = "SHARED_PREFERENCE_KEY_MOVIE_IMAGE_SIZE";
    public static final String SHARED_PREFERENCE_KEY_MOVIE_REPEATING = "SHARED_PREFERENCE_KEY_MOVIE_REPEATING";
    public static final String SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION = "SHARED_PREFERENCE_KEY_TOP_BOTTOM_CORRECTION";
    public static final String SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE = "SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE";
    public static final String SHARED_PREFERENCE_KEY_EXPOSURE_DELAY = "SHARED_PREFERENCE_KEY_EXPOSURE_DELAY";
    public static final String SHARED_PREFERENCE_KEY_MOVIE_WHITE_BALANCE_VALUE = "SHARED_PREFERENCE_KEY_MOVIE_WHITE_BALANCE_VALUE";
    public static final String SHARED_PREFERENCE_KEY_PREVIEW_MODE_ID = "SHARED_PREFERENCE_KEY_PREVIEW_MODE_ID";

    public static final String SHARED_PREFERENCE_KEY_POSTVIEW = "SHARED_PREFERENCE_KEY_POSTVIEW";
    
    // THETA固有のSignin情報を格納するキー
    public static final String SHARED_PREFERENCE_KEY_EXPIRE_DATE = "SHARED_PREFERENCE_KEY_EXPIRE_DATE";
    /**
     * These sign-in keys are written together by saveAccessToken and read back by getAccessToken.
     * The expiry is stored as a long, and a stored 0 counts as no token at all.
     */
    public static final String SHARED_PREFERENCE_KEY_ACCESS_KEY_ID = "SHARED_PREFERENCE_KEY_ACCESS_KEY_ID";
    public static final String SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY = "SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY";
    public static final String SHARED_PREFERENCE_KEY_ACCOUNT_NAME = "SHARED_PREFERENCE_KEY_ACCOUNT_NAME";

    /**
     * Digest認証のパスワードを格納するキー.
     */
    public static final String SHARED_PREFERENCE_KEY_DIGEST_AUTHENTICATION_PASS = "SHARED_PREFERENCE_KEY_DIGEST_AUTHENTICATION_PASS";

    /**
     * HTTP Header WWW-Authenticate on Camera Side.
     */
    public static final String SHARED_PREFERENCE_KEY_HTTP_HEADER_WWW_AUTHENTICATE = "SHARED_PREFERENCE_KEY_HTTP_HEADER_WWW_AUTHENTICATE";

    /**
     * Holds the service the account was created with, one of the two values below.
     * loginWithSNSEquals compares against it, and saveAccessToken(null) removes it along with the
     * sign-in keys.
     */
    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS = "loginWithSns";
    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_FACEBOOK = "facebook";

    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER = "twitter";

    // Twitter用プリファレンスキー
    public static final String TWITTER_SHARED_PREFERENCE_TOKEN = "TWITTER_SHARED_PREFERENCE_TOKEN";
    /**
     * Paired with TWITTER_SHARED_PREFERENCE_TOKEN; getTwitterShareSetting builds a token only when
     * both keys are present, so either one missing reads as signed out.
     */
    public static final String TWITTER_SHARED_PREFERENCE_SECRET = "TWITTER_SHARED_PREFERENCE_SECRET";

    // Facebook用プリファレンスキー
    public static final String SHARED_PREFERENCE_KEY_FACEBOOK_POST = "facebook_post_switch";
    /**
     * Removed together with SHARED_PREFERENCE_KEY_FACEBOOK_POST by clearFacebookShareSetting;
     * getFacebookUserName then returns null.
     */
    public static final String SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME = "facebook_user_name";

    // Twitter用プリファレンスキー
    public static final String SHARED_PREFERENCE_KEY_TWITTER_POST = "twitter_post_switch";
    /**
     * Removed both by clearTwitterShareSetting and by saveAccessToken(null), after which
     * getTwitterScreenName returns null.
     */
    public static final String SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME = "twitter_screen_name";
    public static final String SHARED_PREFERENCE_KEY_TWITTER_NAME = "twitter_name";

    /**
     * 通知カウントを格納するプリファレンスキー.
     */
    public static final String SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER = "SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER";

    /**
     * The stored key text differs from the constant name. ThetaSearcher reads it with a default of
     * false when no camera is found: true opens the Wi-Fi switch dialog, false opens the screen
     * that explains how to connect.
     */
    public static final String SHARED_PREFERENCE_KEY_DO_NOT_SHOW_INDUCING_DIALOG_AGAIN = "DO_NOT_SHOW_THIS_DIALOG_AGAIN";

    /**
     * Shared by every instance. Assigned in onCreate, and refetched from ThetaApplication by the
     * click handlers and callbacks wherever it is found null before use.
     */
    protected static ThetaServiceInterface thetaService = null;

    /**
     * Holds the most recent news notification built by CheckNewsTask; each build replaces it.
     */
    protected static Notification notification = null;

    protected static final int REQUEST_CODE_GPS_SETTING = 9;

    protected static final int REQUEST_CODE_GPS_SETTING_FOR_BLE_ALWAYS_SWITCH = 11;
    
    protected static final int REQUEST_CODE_GPS_SETTING_FOR_BLUETOOTH = 12;

    /**
     * Each boolean preference key in this group is paired with a _DEFAULT constant that gives the
     * value used when the key has never been written.
     */
    public static final String SHARED_PREFERENCE_KEY_GPS = "SHARED_PREFERENCE_KEY_GPS";

    public static final boolean SHARED_PREFERENCE_GPS_DEFAULT = true;

    public static final String SHARED_PREFERENCE_KEY_GPS_ALWAYS_SEND = "SHARED_PREFERENCE_KEY_GPS_ALWAYS_SEND";

    public static final boolean SHARED_PREFERENCE_GPS_ALWAYS_SEND_DEFAULT = false;

    public static final String SHARED_PREFERENCE_KEY_BLE_CONNECT = "SHARED_PREFERENCE_KEY_BLE_CONNECT";

    public static final boolean SHARED_PREFERENCE_BLE_CONNECT_DEFAULT = false;

    public static final String SHARED_PREFERENCE_KEY_INFO = "SHARED_PREFERENCE_KEY_INFO";

    protected static final int REQUEST_CODE_BLUETOOTH_DIALOG = 10;

    /**
     * 確認のダイアログを表示するファイルサイズ (1GB)
     */
    public static final long ALERT_FILE_SIZE = 1024 * 1024 * 1024;

    /**
     * スライダプログレスのタグ定義.
     */
    public static final String DIALOG_TAG_SIMPLE_PROGRESS = "SimpleProgressDialog";

    public static final String EXTRA_NAME_CAPTURE_STATUS = "EXTRA_NAME_CAPTURE_STATUS";

    public static final String EXTRA_NAME_OPEN_FROM_APP_ALBUM = "EXTRA_NAME_OPEN_FROM_APP_ALBUM";

    public static final String EXTRA_NAME_OPEN_FROM_SINGLE_VIEW = "EXTRA_NAME_OPEN_FROM_SINGLE_VIEW";

    /**
     * Extra read by startPostActivityIfRequired; only the value "login" lets that method go on to
     * check the login result.
     */
    public static final String EXTRA_NAME_CALLED_FROM = "calledFrom";

    /**
     * The static toasts are created by makeToast and most are replaced on every call, so any
     * activity shows the latest instance, with text in the language current at that call.
     */
    public static Toast failedToConnectToast = null;

    public static Toast deviceBusyToast = null;

    protected static Toast transferSizeOver = null;

    protected static Toast sizeOverToShareConvert = null;

    public static Toast failMessageToast = null;

    protected static Toast failCameraStoreFull = null;

    protected static Toast failCameraStartByLiveStreaming = null;

    protected static Toast failCameraControlByLiveStreaming = null;

    protected static Toast failSaveImage = null;

    protected static Toast fileNotFound = null;

    protected CharSequence activityTitle;

    protected static Toast checkPermission = null;

    protected static Toast canNotChangeMySetting = null;

    protected static Toast noFreeSpaceToast = null;

    protected static Toast failedToShareSNSToast = null;

    protected static Toast failStoreFullCameraToast = null;

    protected static Toast isRunningPluginToast = null;
    protected static Toast facebookAppIsInvalid = null;
    protected static Toast notInstallFacebookAppToast = null;

    protected static Toast captureStatusMismatchToast = null;
    /**
     * 1024 * 1000 = 1,024,000. The L suffix makes the product a long, so comparisons with long
     * file sizes need no cast.
     */
    protected static final long TRANSFER_BASE_SIZE = 1024 * 1000L;

    public static final int PERMISSION_REQUEST_EXTERNAL_APP_SPHERE_VIEW = 4;
	public static final String SHARED_PREFERENCE_KEY_SPHERICAL_STILL_IMAGE_IS_OPENED_FOR_THE_FIRST_TIME = "SHARED_PREFERENCE_KEY_SPHERICAL_STILL_IMAGE_IS_OPENED_FOR_THE_FIRST_TIME";

    /**
     * Intentのフラグを定義 Flag definition of Intent
     */
    public static final String EXTRA_NAME_PHOTO_DELETED = "EXTRA_NAME_PHOTO_DELETED";
    /* Identification code of Last opened image file */
    public static final String EXTRA_NAME_LAST_OPENED_IMAGE_FILE_PATH = "EXTRA_NAME_LAST_OPENED_IMAGE_FILE_PATH";

    /**
     * Connect status from the last floating-button query. The discovery timeout, the camera select
     * dialog and the digest-auth cancel path read it for the BLE fallback, and each of them tests
     * callFrom first, so it is only consulted on the floating-button path.
     */
    private static ThetaConnectStatus tmpThetaConnectStatus = null;

    /**
     * One-shot hook: onResume calls it once and then sets it back to null, so a later resume of
     * any activity does not repeat it.
     */
    protected static OnActivityStartListener onActivityStartListener = null;

    public static final String SHARED_PREFERENCE_KEY_SET_BLUETOOTH_DEVICE = "SHARED_PREFERENCE_KEY_SET_BLUETOOTH_DEVICE";

    protected static CountDownLatch countDownLatch = null;
    //コールバック用フィールド
    private GetInstanceAsyncTask.CallBackTask startActivityCallback;
    //Facebook SDK連携用
    public final CallbackManager facebookCallbackManager = CallbackManager.Factory.create();
    /**
     * Destroyed before each navigation away and in finish. It may be null in activities that never
     * create one, so every use is null-checked.
     */
    protected ThetaEventReceiver eventReceiver;
    /**
     * Created once per activity in onCreate; every camera-finding click in this class goes through
     * this one instance and its callFrom tag.
     */
    protected ThetaSearcher searcher;
    
    private LinearLayout navTheta360;
    private LinearLayout navSetting;
    private LinearLayout navDeviceImage;
    private LinearLayout navCameraImage;
    private ImageView floatingShootingButton;
    

    /**
     * Locale-change receiver: registered at the end of onCreate and unregistered in onDestroy, so
     * its lifetime matches the activity.
     */
    protected BroadcastReceiver receiver;
    /**
     * While true, dispatchTouchEvent drops every touch and dispatchKeyEvent drops every key except
     * volume up, volume down and mute.
     */
    protected boolean untouchable = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ThetaApplication app = ThetaApplication.getInstance();
        thetaService = ThetaApplication.getThetaService();
        // The searcher reads the NSD system service and makes a Handler on this thread, so it is
        // built per activity once the activity exists.
        searcher = new ThetaSearcher();
        activityTitle = getTitle();

        // Toasts must exist before any click handler below can show them; this call fills the
        // static toast fields.
        makeToast();

        // Each nav view is optional: a layout without the bar returns null here and simply gets no
        // listener.
        navDeviceImage = (LinearLayout) findViewById(R.id.linear_layout_nav_bar_device_image);

        if (navDeviceImage != null) {
            navDeviceImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Stop this screen's event delivery before leaving it, so the receiver does
                    // not act for a screen that is going away.
                    if(eventReceiver != null){
                        eventReceiver.destroy();
                    }

                    SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
                    // Example: a fresh install has no stored value, so the default true opens the
                    // timeline album; after a stored false the app album opens instead.
                    boolean hasShownTimelineLastTime = preference.getBoolean(SHARED_PREFERENCE_KEY_HAS_SHOWN_TIMELINE_LAST_TIME, true);
                    if (hasShownTimelineLastTime == true) {
                        TimelineAlbumActivity.startView(ThetaBaseActivity.this);

                    } else {
                        AppAlbumActivity.startView(ThetaBaseActivity.this);
                    }
                }

            });
        }

        navCameraImage = (LinearLayout)findViewById(R.id.linear_layout_nav_bar_camera_image);
        if(navCameraImage != null){
            navCameraImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (thetaService == null) {
                        thetaService = ThetaApplication.getThetaService();
                    }

                    if(eventReceiver != null){
                        eventReceiver.destroy();
                    }

                    // With an OSC session already up, discovery is skipped and the camera is
                    // queried directly over the existing connection.
                    if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC1_CONNECTED
                            || ThetaController.getConnectionStatus() == ConnectOscApiStatus.OSC2_CONNECTED) {
                        try {
                            // Only captureMode is requested. A camera in live-streaming mode
                            // cannot be controlled from the camera album, so that case shows a
                            // toast and stops.
                            Options currentOptions = thetaService.getOptions(new OptionNames().captureMode());
                            if (currentOptions.getCaptureMode().equals("_liveStreaming")) {
                                failCameraControlByLiveStreaming.show();
                                return;
                            }
                        } catch (RemoteException e) {
                            // A failed service call is only logged and the click is abandoned,
                            // with no toast shown to the user.
                            Log.d(TAG, "RemoteException:startThetaConnection:", e);
                            return;
                        }
                        // The plugin check runs on the thread pool; the callback opens the camera
                        // album only when no plugin is running, and a state error is only logged.
                        new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                            @Override
                            public void onComplete(State state) {
                                if (!state.isPluginRunning()) {
                                    CameraAlbumActivity.startView(ThetaBaseActivity.this);
                                } else {
                                    isRunningPluginToast.show();
                                }
                            }

                            @Override
                            public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                Log.d(TAG, "failedToGetState");
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {

                        // Stored in the field rather than passed to the searcher: ThetaSearcher's
                        // own instanceCallBack handles the first connect attempt, and
                        // onDigestAuthPositiveClick retries with this callback after the user
                        // enters a password.
                        startActivityCallback = new GetInstanceAsyncTask.CallBackTask() {
                            @Override
                            public void onComplete() {
                                searcher.dismissDialog();
                                if (thetaService == null) {
                                    thetaService = ThetaApplication.getThetaService();
                                }

                                try {
                                    thetaService.startThetaConnection();
                                    new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                                        @Override
                                        public void onComplete(State state) {
                                            CameraAlbumActivity.startView(ThetaBaseActivity.this);
                                        }

                                        @Override
                                        public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                            Log.d(TAG, "failedToGetState");
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            					} catch (RemoteException e) {
                					Log.d(TAG, "startThetaConnection", e);
            					}
                            }

                            @Override
                            public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                searcher.dismissDialog();
                                // The connect attempt failed, so the camera address falls back to
                                // the fixed default used elsewhere in this class when nothing has
                                // been resolved.
                                ThetaController.setIpAddress("192.168.1.1");
                            }

                            @Override
                            public void onAuthenticationError() {
                                searcher.dismissDialog();
                                // The stored password was rejected, so it is cleared before asking
                                // again. The dialog shows the resolved service name, or an empty
                                // name when nothing was resolved.
                                deleteDigestPassInPref();
                                String serviceName = "";
                                if (searcher.getThetaInfo() != null) {
                                    serviceName = searcher.getThetaInfo().getServiceName();
                                }
                                DigestAuthenticationDialog digestAuthDialog = DigestAuthenticationDialog.newInstance(serviceName);
                                digestAuthDialog.showAllowingStateLoss(getFragmentManager());
                            }
                        };

                        // The tag tells the searcher to open the camera album after connecting and
                        // sets which fallbacks apply when no camera is found.
                        searcher.startDiscovery("CAMERA_IMAGE_TAB");
                    }
                }
            });
        }

        navTheta360 = (LinearLayout)findViewById(R.id.linear_layout_nav_bar_theta360);
        if( navTheta360 != null ){
            navTheta360.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    // The internet tab needs a general network. If the phone is on the camera's
                    // Wi-Fi the user is asked to switch first; only onSuccess navigates, and
                    // failure or cancel stays here.
                    switchNetworkToGeneralNetworkIfConnectedOsc( new NetworkSwitcher.SimpleListener() {
                        @Override
                        public void onSuccess() {
                            if(eventReceiver != null){
                                eventReceiver.destroy();
                            }
                            Theta360Activity.startView(ThetaBaseActivity.this);
                        }
                    });
                }
            });
        }

        navSetting = (LinearLayout)findViewById(R.id.linear_layout_nav_bar_setting);
        if( navSetting != null ){
            navSetting.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    if(eventReceiver != null){
                        eventReceiver.destroy();
                    }
                    SettingTopActivity.startView(ThetaBaseActivity.this);
                }
            });
        }

        floatingShootingButton = (ImageView)findViewById(R.id.imageView_floating_shooting_button);
        if( floatingShootingButton != null ){
            floatingShootingButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){

                    if(eventReceiver != null){
                        eventReceiver.destroy();
                    }

                    // The progress covers the connect-status query; the callback dismisses it as
                    // its first step, before choosing any branch.
                    final SimpleProgressDialogFragment progress = new SimpleProgressDialogFragment();
                    progress.showAllowingStateLoss(getFragmentManager());
                    new GetConnectStatusAsyncTask(getApplicationContext(), new GetConnectStatusAsyncTask.CallBack() {
                        @Override
                        public void onComplete(ThetaConnectStatus connectStatus, AppWlanFrequency appWlanFrequency) {

                            progress.dismissAllowingStateLoss();
                            // Saved in the static field for the BLE fallback checks that the
                            // searcher, its select dialog and the digest-auth cancel handler make
                            // later.
                            tmpThetaConnectStatus = connectStatus;
                            // Neither Wi-Fi nor BLE is up, so the network is searched for a
                            // camera, with a follow-up that checks for a plugin and then runs
                            // StartCameraTask.
                            if (!connectStatus.isConnectedWiFi() && !connectStatus.isConnectedBle()) {

                                startActivityCallback = new GetInstanceAsyncTask.CallBackTask() {
                                    @Override
                                    public void onComplete() {
                                        searcher.dismissDialog();
                                        if (thetaService == null) {
                                            thetaService = ThetaApplication.getThetaService();
                                        }

                                        try {
                                            thetaService.startThetaConnection();
                                            new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                                                @Override
                                                public void onComplete(State state) {
                                                    if (!state.isPluginRunning()) {
                                                        new StartCameraTask().execute();
                                                    } else {
                                                        isRunningPluginToast.show();
                                                    }
                                                }

                                                @Override
                                                public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                                    Log.d(TAG, "failedToGetState");
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        } catch (RemoteException e) {
                                            Log.d(TAG, "startThetaConnection", e);
                                        }
                                    }

                                    @Override
                                    public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                        searcher.dismissDialog();
                                        ThetaController.setIpAddress("192.168.1.1");
                                    }

                                    @Override
                                    public void onAuthenticationError() {
                                        searcher.dismissDialog();
                                        deleteDigestPassInPref();
                                        String serviceName = "";
                                        if (searcher.getThetaInfo() != null) {
                                            serviceName = searcher.getThetaInfo().getServiceName();
                                        }
                                        DigestAuthenticationDialog digestAuthDialog = DigestAuthenticationDialog.newInstance(serviceName);
                                        digestAuthDialog.showAllowingStateLoss(getFragmentManager());
                                    }
                                };

                                searcher.startDiscovery("FROM_FLOATING_SHOOTING_BUTTON");

                            }else{
                                // A BLE link with the camera asleep: PowerOnDialog asks the user
                                // to wake it, and its OK button powers the camera on and connects
                                // over BLE.
                                if( connectStatus.isConnectedBle() && StateTable.CameraPower.SLEEP == connectStatus.getCameraPower() ){
                                    PowerOnDialog confirmDialog = new PowerOnDialog();
                                    confirmDialog.show(getFragmentManager(), null);
                                }else{
                                    // Some link is up and the camera is not asleep: a running
                                    // plugin blocks shooting, and a state error shows the
                                    // connect-failure toast.
                                    new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                                        @Override
                                        public void onComplete(State state) {
                                            if (!state.isPluginRunning()) {
                                                progress.dismissAllowingStateLoss();
                                                // Wi-Fi up goes straight to shooting. With BLE only,
                                                // the network is still searched, and the follow-up
                                                // starts the connection and then runs
                                                // StartCameraTask.
                                                if(tmpThetaConnectStatus.isConnectedWiFi()){
                                                    ShootingActivityHandler.startShootingActivity(ThetaBaseActivity.this, null);
                                                }else{
                                                    startActivityCallback = new GetInstanceAsyncTask.CallBackTask() {
                                                        @Override
                                                        public void onComplete() {
                                                            searcher.dismissDialog();
                                                            if (thetaService == null) {
                                                                thetaService = ThetaApplication.getThetaService();
                                                            }
                            
                                                            try {
                                                                thetaService.startThetaConnection();
                                                                new StartCameraTask().execute();
                                                            } catch (RemoteException e) {
                                                                Log.d(TAG, "startThetaConnection", e);
                                                            }
                                                        }
                            
                                                        @Override
                                                        public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                                            searcher.dismissDialog();
                                                            ThetaController.setIpAddress("192.168.1.1");
                                                        }
                            
                                                        @Override
                                                        public void onAuthenticationError() {
                                                            searcher.dismissDialog();
                                                            deleteDigestPassInPref();
                                                            String serviceName = "";
                                                            if (searcher.getThetaInfo() != null) {
                                                                serviceName = searcher.getThetaInfo().getServiceName();
                                                            }
                                                            DigestAuthenticationDialog digestAuthDialog = DigestAuthenticationDialog.newInstance(serviceName);
                                                            digestAuthDialog.showAllowingStateLoss(getFragmentManager());
                                                        }
                                                    };
                            
                                                    searcher.startDiscovery("FROM_FLOATING_SHOOTING_BUTTON");
                                                }
                                            } else {
                                                progress.dismissAllowingStateLoss();
                                                isRunningPluginToast.show();
                                            }
                                        }
            
                                        @Override
                                        public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                            progress.dismissAllowingStateLoss();
                                            failedToConnectToast.show();
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Toasts hold their text from creation, so they are rebuilt when the device language
        // changes and later messages follow the new language.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                makeToast();
            }
        };
        registerReceiver(receiver, filter);

    }

    @Override
    public void finish(){
        // Destroying the receiver here also covers exits that do not go through the nav handlers,
        // such as the back key or a dialog that finishes the activity.
        if (eventReceiver != null){
            eventReceiver.destroy();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the receiver is registered for the whole life
        // of the activity.
        unregisterReceiver(receiver);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded so that Facebook login flows started from any subclass can
        // complete through facebookCallbackManager.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("ShowToast")
    protected void makeToast() {
        // The toasts are built with the application context so that, being static, they do not
        // hold on to the activity that created them.
        Context context = getApplicationContext();

        // 各種toastの作成
        failedToConnectToast = Toast.makeText(context, getString(R.string.text_failed_to_connect), Toast.LENGTH_LONG);
        deviceBusyToast = Toast.makeText(context, R.string.text_common_fail_by_device_busy, Toast.LENGTH_LONG);
        transferSizeOver = Toast.makeText(context, R.string.text_fail_to_transfer_size_over, Toast.LENGTH_LONG);
        sizeOverToShareConvert = Toast.makeText(context, R.string.text_fail_to_share_convert_size_over,
                Toast.LENGTH_LONG);
        failMessageToast = Toast.makeText(context, R.string.text_fail_message, Toast.LENGTH_LONG);
        failCameraStoreFull = Toast.makeText(context, R.string.text_insufficient_capacity, Toast.LENGTH_LONG);
        failCameraStartByLiveStreaming = Toast.makeText(context,
                getString(R.string.text_failed_to_start_camera_by_live_streaming), Toast.LENGTH_LONG);
        failCameraControlByLiveStreaming = Toast.makeText(context,
                getString(R.string.text_failed_to_control_camera_by_live_streaming), Toast.LENGTH_LONG);
        fileNotFound = Toast.makeText(getApplicationContext(), getString(R.string.error_file_not_found),
                Toast.LENGTH_LONG);
        failSaveImage = Toast.makeText(context, R.string.err_failed_save_image, Toast.LENGTH_LONG);
        checkPermission = Toast.makeText(context, R.string.check_permissions, Toast.LENGTH_LONG);
        canNotChangeMySetting = Toast.makeText(context, getString(R.string.text_my_setting_can_not_be_changed),
                Toast.LENGTH_LONG);
        noFreeSpaceToast = Toast.makeText(context, getString(R.string.text_no_free_space), Toast.LENGTH_LONG);

        // Unlike the others, this toast is created only while the field is null, so later calls,
        // including those after a language change, keep the instance from its first creation.
        if (failedToShareSNSToast == null) {
            failedToShareSNSToast = Toast.makeText(getApplicationContext(), R.string.text_failed_to_share_sns,
                    Toast.LENGTH_LONG);
        }
        failStoreFullCameraToast = Toast.makeText(getApplicationContext(), R.string.text_insufficient_capacity,
                Toast.LENGTH_LONG);
        // 各種toastの作成 new toast (Capture status mismatch)
        captureStatusMismatchToast = Toast.makeText(getApplicationContext(),
                R.string.mismatch_capture_status,
                Toast.LENGTH_LONG);
        isRunningPluginToast = Toast.makeText(getApplicationContext(), R.string.text_isrunning_plugin,
                Toast.LENGTH_LONG);
        facebookAppIsInvalid = Toast.makeText(getApplicationContext(), R.string.facebook_app_is_invalid,
                Toast.LENGTH_LONG);
        notInstallFacebookAppToast = Toast.makeText(getApplicationContext(), R.string.text_not_install_facebook_app,
                Toast.LENGTH_LONG);
    }

    // //============ ACTIVITY LIFECYCLE ===========
    @Override
    protected void onResume() {
        super.onResume();
        // Starts Google Analytics tracking for this screen; onStop pairs it with activityStop.
        EasyTracker.getInstance(this).activityStart(this);

        if (onActivityStartListener != null) {
            onActivityStartListener.onStartActivity();
            onActivityStartListener = null;
        }

        // The news and title screens skip the check; every other screen checks the feed when the
        // stored check time is old enough.
        if (!(this instanceof NewsActivity) && !(this instanceof TitleActivity)) {// if activity is not NewsActivity
            // or TitleActivity, check NEWS
            long now = System.currentTimeMillis();

            SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            long lastCheckTime = pref.getLong(getsharedPreferenceKeyDateGetNewsRss(), 0);
            // Example: a last check 70 minutes ago gives an interval of 4,200,000 ms, which is
            // over the 3,600,000 ms of one hour, so a check starts. A missing key reads as 0, so
            // the interval is huge and a check runs.
            long interval = now - lastCheckTime;

            // 1時間更新していなければ新しいNEWSが公開されているかチェックする
            if (interval > TimeUnit.HOURS.toMillis(1)) {
                new CheckNewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        // activity stop and google analytics
        EasyTracker.getInstance(this).activityStop(this);
    }

    // //=================================
    protected void setBatteryStateOrLevel(final ImageView batteryImage, final String batteryState,
            final float batteryLevel) {
        // Does nothing when the image is absent. Charging takes priority over the level; otherwise
        // the level picks a third: 0.2 and 0.33 give battery1, 0.5 gives battery2, and 0.8 gives
        // battery3.
        if (batteryImage != null) {
            if (batteryState.equals("charging")) {
                batteryImage.setImageResource(R.drawable.battery_charging);
            } else if (batteryLevel <= 0.33f) {
                batteryImage.setImageResource(R.drawable.battery1);
            } else if (batteryLevel <= 0.67f) {
                batteryImage.setImageResource(R.drawable.battery2);
            } else {
                batteryImage.setImageResource(R.drawable.battery3);
            }
        }
    }

    /**
     * RICOH THETAに接続しているならtrueを返す.
     * 
     * @return connected THETA
     */
    protected boolean checkCameraIsConnected() {
        // True for any OSC status other than UNCONNECTED. When the status is UNCONNECTED, only a
        // connected BLE link makes it true; for example, UNCONNECTED with BLE in any other state
        // gives false.
        return ThetaController.getConnectionStatus() != ConnectOscApiStatus.UNCONNECTED
                || ((ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED) && BleConnector
                        .getBleConnectStatus() == BleConnectStatus.CONNECTED);
    }

    /**
     * ネットワーク切り替え後に実行するリストの再描画処理.
     * 
     */
    protected void drawList() {
    }

    protected void switchNetworkToCamera(NetworkSwitcher.Listener listener) {
        // Default form with no title (0) and the connect-failure message.
        switchNetworkToCamera(0, R.string.text_failed_to_connect, listener);
    }

    protected void switchNetworkToCamera(int titleId, int messageId, final NetworkSwitcher.Listener listener) {
        // The Handler is bound to the calling thread's looper, so each listener outcome is posted
        // back to that thread, normally the UI thread.
        final android.os.Handler handler = new android.os.Handler();
        final ConnectWifiDialog connectWifiDialog = new ConnectWifiDialog(titleId, messageId,
                new ConnectWifiDialog.CallbackResult() {
                    // ネットワーク設定が完了した場合に通知を受け取るコールバック
                    @Override
                    public void onWifiSettingResult() {
                        // After the settings screen closes, the link is re-queried in the
                        // background: connected Wi-Fi counts as success, and anything else as
                        // failure.
                        new GetConnectStatusAsyncTask(getApplicationContext(), new GetConnectStatusAsyncTask.CallBack() {
                            @Override
                            public void onComplete(ThetaConnectStatus connectStatus, AppWlanFrequency appWlanFrequency) {
                                if (connectStatus.isConnectedWiFi()) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // drawList runs before every listener outcome, so
                                            // subclasses can redraw their lists after the network
                                            // change; the base drawList does nothing.
                                            drawList();
                                            listener.onSuccess();
                                        }

                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawList();
                                            listener.onFailure();
                                        }

                                    });
                                }
                            }

                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancel() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                drawList();
                                listener.onCancel();
                            }

                        });
                    }
                });
        connectWifiDialog.showAllowingStateLoss(getFragmentManager());

    }

    protected void switchNetworkToGeneralNetworkIfConnectedOsc(NetworkSwitcher.Listener listener) {
        // Default form with no title (0) and the internet-unavailable message.
        switchNetworkToGeneralNetworkIfConnectedOsc(0, R.string.text_internet_unavailable, listener);
    }

    protected void switchNetworkToGeneralNetworkIfConnectedOsc(int titleId, int messageId,
            final NetworkSwitcher.Listener listener) {
        // Already off the camera network: succeed at once and synchronously, with no dialog and no
        // drawList call.
        if (!WifiController.isConnectedToOsc(this)) {
            listener.onSuccess();
            return;
        }
        final android.os.Handler handler = new android.os.Handler();
        final ConnectWifiDialog connectWifiDialog = new ConnectWifiDialog(titleId, messageId,
                new ConnectWifiDialog.CallbackResult() {
                    // ネットワーク設定が完了した場合に通知を受け取るコールバック
                    @Override
                    public void onWifiSettingResult() {
                        // Success means the phone has left the camera network. If it is still on
                        // that network, the internet-unavailable toast is shown and the listener
                        // gets onFailure.
                        if (!WifiController.isConnectedToOsc(getApplicationContext())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    drawList();
                                    listener.onSuccess();
                                }

                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ThetaBaseActivity.this,
                                            ThetaBaseActivity.this.getString(R.string.text_internet_unavailable),
                                            Toast.LENGTH_LONG).show();
                                    drawList();
                                    listener.onFailure();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                drawList();
                                listener.onCancel();
                            }
                        });
                    }
                });
        connectWifiDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * THETA接続失敗時にボタンアイコンをリセットさせるための処理.
     *
     */
    protected void resetTabIcon() {
        // do nothing
    }

    /**
     * 不正接続したときの切断処理.
     * 
     */
    protected void closeIllegalConnection() {
        // Update checks are stopped before the connection is closed on a background thread by
        // CloseTask.
        ThetaController.stopCheckingForUpdates();
        new CloseTask().execute();
    }

    /**
     * 操作不可の間は音量キー以外のキーイベントを無視する.
     * 
     * @param event
     *            キーイベント
     * @return 通常はsuper.dispatchKeyEvent(event)
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean superResult = true;
        // Returning true without calling super marks the event as consumed, so blocked keys reach
        // no view. Volume keys are exempt, so volume control keeps working while input is blocked.
        if (untouchable && KeyEvent.KEYCODE_VOLUME_DOWN != event.getKeyCode()
                && KeyEvent.KEYCODE_VOLUME_UP != event.getKeyCode() && KeyEvent.KEYCODE_VOLUME_MUTE != event.getKeyCode()) {
            Log.d("ThumbListBaseActivity", "dispatchKeyEvent is ignored.");

        } else {
            superResult = super.dispatchKeyEvent(event);
        }

        return superResult;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean superResult = true;
        // Same rule for touches: while untouchable, every touch is reported as handled and never
        // reaches a view.
        if (untouchable) {
            Log.d("ThumbListBaseActivity", "dispatchTouchEvent is ignored.");

        } else {
            superResult = super.dispatchTouchEvent(ev);
        }

        return superResult;
    }

    protected String getScheme() {
        return getString(R.string.login_scheme);
    }

    // /////////SNS Sign In
    /**
     * アクセストークン取得.
     * 
     * @return the access token manager
     */
    public AccessToken getAccessToken() {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        String accessKeyId = preference.getString(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID, null);
        String secredAccessKey = preference.getString(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY, null);
        long expireDate = preference.getLong(SHARED_PREFERENCE_KEY_EXPIRE_DATE, 0);
        String accountName = preference.getString(SHARED_PREFERENCE_KEY_ACCOUNT_NAME, null);
        if (accountName == null) {
            accountName = "";
        }

        AccessToken accessToken = null;
        // A token is built only when the key id, the secret and a nonzero expiry are all stored; a
        // missing account name becomes an empty string in the user map.
        if (accessKeyId != null && secredAccessKey != null && expireDate != 0) {
            accessToken = new AccessToken();
            accessToken.setAccessKeyId(accessKeyId);
            accessToken.setSecretAccessKey(secredAccessKey);
            accessToken.setExpiresDate(expireDate);
            Map<String, String> user = new HashMap<String, String>();
            user.put("name", accountName);
            accessToken.setUser(user);

            // Reading an expired token has a side effect: saveAccessToken(null) wipes the sign-in
            // keys, the SNS login type and the twitter screen name and post switch, and null is
            // returned.
            if (accessToken.isExpired()) {
                saveAccessToken(null);
                accessToken = null;
            }
        }
        return accessToken;
    }

    /**
     * アクセストークンを保存.
     * 
     * @param accessToken
     *            accessToken
     */
    public void saveAccessToken(final AccessToken accessToken) {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Null means sign out: the sign-in keys are removed together with the SNS type and the
        // twitter screen name and post switch.
        if (accessToken == null) {
            editor.remove(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID);
            editor.remove(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY);
            editor.remove(SHARED_PREFERENCE_KEY_EXPIRE_DATE);
            editor.remove(SHARED_PREFERENCE_KEY_ACCOUNT_NAME);
            editor.remove(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS);
            editor.remove(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME);
            editor.remove(SHARED_PREFERENCE_KEY_TWITTER_POST);
            editor.commit();
        } else {
            // Only the four sign-in keys are written here; the SNS type is saved separately
            // through saveLoginWithSNS.
            editor.putString(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID, accessToken.getAccessKeyId());
            editor.putString(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY, accessToken.getSecretAccessKey());
            editor.putLong(SHARED_PREFERENCE_KEY_EXPIRE_DATE, accessToken.getExpiresDate());
            editor.putString(SHARED_PREFERENCE_KEY_ACCOUNT_NAME, accessToken.getUserName());
            editor.commit();
        }
    }

    /**
     * twitterの認証系設定を取得.
     * 
     * @return twitterの認証設定。未ログイン時はnull
     */
    public twitter4j.auth.AccessToken getTwitterShareSetting() {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        String token = preference.getString(TWITTER_SHARED_PREFERENCE_TOKEN, null);
        String secret = preference.getString(TWITTER_SHARED_PREFERENCE_SECRET, null);
        twitter4j.auth.AccessToken accessToken = null;
        // Both token and secret must be stored; with either missing the method returns null, which
        // isTwitterLogin reads as signed out.
        if (token != null && secret != null) {
            accessToken = new twitter4j.auth.AccessToken(token, secret);
        }
        return accessToken;
    }

    /**
     * twitterのscreen名を取得.
     * 
     * @return twitterのscreen名。twitter未ログイン時はnull
     */
    public String getTwitterScreenName() {
        SharedPreferences pref = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        return pref.getString(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME, null);
    }

    /**
     * facebookのuser名を取得.
     * 
     * @return facebookのuser名。facebook未ログイン時はnull
     */
    public String getFacebookUserName() {
        SharedPreferences pref = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        return pref.getString(SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME, null);
    }

    /**
     * THETAアカウントがtwitterアカウントで作成されているかを取得.
     * 
     * @return trueの場合、THETAアカウントはtwitterアカウントで作成されている
     */
    protected boolean isThetaAccountCreatedByTwitterAccount() {
        return loginWithSNSEquals(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER);
    }

    /**
     * THETAアカウントがfacebookアカウントで作成されているかを取得.
     * 
     * @return trueの場合、THETAアカウントはfacebookアカウントで作成されている
     */
    protected boolean isThetaAccountCreatedByFacebookAccount() {
        return loginWithSNSEquals(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_FACEBOOK);
    }

    // //
    /**
     * Facebookにログイン済みかを判定する.
     * 
     * @return True if logged in to Facebook, otherwise false.
     */
    protected boolean isShareSettingsOfFacebookLogedin() {
        boolean isFacebookSettingLogin = false;

        // Delegates to Facebook.isFacebookLogin; the preferences in this class are not consulted.
        isFacebookSettingLogin = Facebook.isFacebookLogin(ThetaBaseActivity.this);

        return isFacebookSettingLogin;
    }

    /**
     * twitterの認証設定を行う.
     *
     * @param accessToken
     *            twitterのユーザ認証に使用するトークン。渡した値はプリファレンスに保存する
     * @param screenName
     *            twitterのスクリーン名。渡した値はプリファレンスに保存する
     * @param name
     *            twitterのアカウント表示名。渡した値はプリファレンスに保存する
     */
    public void setTwitterShareSetting(twitter4j.auth.AccessToken accessToken, String screenName, String name) {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Null clears the token, the secret and both names; putting a null string has the same
        // effect as removing the key.
        if (accessToken == null) {
            editor.putString(TWITTER_SHARED_PREFERENCE_TOKEN, null);
            editor.putString(TWITTER_SHARED_PREFERENCE_SECRET, null);
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME, null);
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_NAME, null);
        } else {
            editor.putString(TWITTER_SHARED_PREFERENCE_TOKEN, accessToken.getToken());
            editor.putString(TWITTER_SHARED_PREFERENCE_SECRET, accessToken.getTokenSecret());
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME, screenName);
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_NAME, name);
        }
        editor.commit();
    }

    /**
     * SNSアカウントのタイプを保存.
     * 
     * @param snsType
     *            twitter or facebook
     */
    public void saveLoginWithSNS(final String snsType) {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS, snsType);
        editor.commit();
    }

    /**
     * この携帯端末で作成したTHETAアカウントがfacebook,twitterかを判定.
     * 
     * @param snsType
     *            twitter or facebook
     * @return true:同じアカウント種別
     */
    public boolean loginWithSNSEquals(final String snsType) {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        String currentSnsType = preference.getString(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS, null);
        // equals is called on the argument, so a missing stored type just gives false, while a
        // null argument would throw.
        return (snsType.equals(currentSnsType));
    }

    /**
     * twitterのsignout処理.
     */
    public void clearTwitterShareSetting() {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // twitterによるアカウント作成と設定有効化が同一の場合はアクセストークンをクリアする
        if (isThetaAccountCreatedByTwitterAccount()) {
            saveAccessToken(null);
        } else {
            // twitter単独利用の場合、アカウント連携情報のみクリアする
            editor.remove(TWITTER_SHARED_PREFERENCE_TOKEN);
            // The other case removes only the twitter link (token, secret and screen name) and
            // keeps the account sign-in.
            editor.remove(TWITTER_SHARED_PREFERENCE_SECRET);
            editor.remove(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME);
            editor.commit();
        }
    }

    public void clearFacebookShareSetting() {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME);
        editor.remove(SHARED_PREFERENCE_KEY_FACEBOOK_POST);
        editor.commit();

    }

    public void clearPrivacySetting() {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(SHARED_PREFERENCE_KEY_PRIVACY_USER_DEFAULT);
        editor.commit();
    }

    /**
     * 現在THETAクラウドにsignin中か否か（AccessTokenの有効性による判定） .
     */
    public boolean isLoggedIn() {
        return isAccessTokenEnabled();
    }

    /**
     * アクセストークンが有効か .
     */
    public boolean isAccessTokenEnabled() {
        AccessToken accessToken = getAccessToken();
        // getAccessToken already returns null for an expired token and requires the key id and
        // secret, so these checks repeat its conditions on the returned object.
        return  accessToken != null 
                && accessToken.getAccessKeyId() != null
                && accessToken.getSecretAccessKey() != null
                && !accessToken.isExpired();
    }

    /**
     * twitter ログインしているか.
     */
    public boolean isTwitterLogin() {
        return getTwitterShareSetting() != null;
    }

    /**
     * twitterの連携設定を保存.
     * 
     * @param istwitterPost
     *            Twitter投稿するか否か
     */
    public void setTwitterPost(final boolean istwitterPost) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHARED_PREFERENCE_KEY_TWITTER_POST, istwitterPost);
        edit.commit();
    }

    public void setFacebookPost(final boolean isPost) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHARED_PREFERENCE_KEY_FACEBOOK_POST, isPost);
        edit.commit();
    }

    /**
     * アプリケーションがForegroundか否かを判定 If application is in foreground, return true.
     * 
     * @return True if application is in foreground
     */
    protected static boolean isApplicationForeground(final Context context) {

        // Processes match when their name starts with the application package, so separate
        // processes named with a suffix after the package also count. The method returns true at
        // the first foreground match.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
            if (processInfo.processName.startsWith(ThetaApplication.class.getPackage().getName())) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    // Following 2 methods are used for the check the NEWS update.
    /**
     * NEWS更新チェック用タスク.
     * 
     */
    private class CheckNewsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... arg0) {
            // The previous feed is read before fetching, so new items can be found by comparing
            // ids.
            List<News> previousNewsEntityList = getPreviousNewsList();

            ThetaApplication application = ThetaApplication.getInstance();
            SharedPreferences pref = application.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            long now = System.currentTimeMillis();
            // The check time is stored before the fetch, so resumes while the request is running
            // see a recent time and do not start a second check.
            editor.putLong(getsharedPreferenceKeyDateGetNewsRss(), now);
            editor.commit();

            List<News> newsEntityList = null;

            try {
                newsEntityList = ThetaApiConnector.news(ThetaBaseActivity.this);
            } catch (ThetaApiException e) {
                // 失敗時は取得日時を50分戻し、10分後以降に再取得できるようにする
                now -= TimeUnit.MINUTES.toMillis(50);
                // Example: a failure at time T stores T minus 50 minutes, so a resume after T plus
                // 10 minutes sees an interval over one hour and checks again.
                editor.putLong(getsharedPreferenceKeyDateGetNewsRss(), now);
                editor.commit();
                return null;
            }

            int recentNewsNumber = 0;
            boolean isImportant = false;
            Iterator<News> it = newsEntityList.iterator();
            while (it.hasNext()) {
                News newsEntity = it.next();

                // With no previous list, or an empty one, every fetched item counts as new.
                if (previousNewsEntityList == null || previousNewsEntityList.size() == 0) {
                    recentNewsNumber++;
                    if (newsEntity.isImportant()) {
                        isImportant = true;
                    }
                } else {
                    // An item is new only when the scan reaches the last previous entry without
                    // finding its id. Example: previous ids A and B, fetched A and C: A matches at
                    // i=0 and breaks; C misses at i=0 and i=1, so the count is 1.
                    for (int i = 0; i < previousNewsEntityList.size(); i++) {
                        if (previousNewsEntityList.get(i).getId().equals(newsEntity.getId())) {
                            break;
                        }

                        if (i == previousNewsEntityList.size() - 1) {
                            recentNewsNumber++;
                            if (newsEntity.isImportant()) {
                                isImportant = true;
                            }
                        }
                    }
                }
            }

            // Any new item posts a notification with the count. An important one also opens the
            // news screen at once, without waiting for the user to tap.
            if (recentNewsNumber > 0) {
                notificateUpdateNewsList(recentNewsNumber);
                if (isImportant) {
                    Intent i = new Intent(getApplicationContext(), NewsActivity.class);
                    startActivity(i);
                }
            }
            return null;
        }

        /**
         * 未読NEWSの件数をステータスバーに通知する.
         * 
         * @param number
         *            未読件数
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void notificateUpdateNewsList(final int number) {
            Intent intent = new Intent(ThetaBaseActivity.this, NewsActivity.class);
            // SINGLE_TOP with CLEAR_TOP makes a tap return to an existing news screen instead of
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A fixed request code of 4 with FLAG_UPDATE_CURRENT means repeated notifications
            // share one PendingIntent whose contents are updated.
            PendingIntent contentIntent = PendingIntent.getActivity(ThetaBaseActivity.this, 4, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.icon_status_bar);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(getString(R.string.status_bar_title));
            builder.setContentTitle(getString(R.string.status_bar_content_title));
            builder.setContentText(getString(R.string.status_bar_content_text, number));
            builder.setContentIntent(contentIntent);
            // setColor exists only from API 21 on; build() exists from API 16 on, and older
            // versions use getNotification.
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setColor(ThetaBaseActivity.this.getResources().getColor(R.color.notification_icon_bg));
            }
            if (Build.VERSION.SDK_INT >= 16) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
            NotificationManager manager;
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Each notification uses the next stored number as its id, so earlier ones stay
            // visible: a stored 3 posts id 4 and then stores 4.
            int notificationNumber = pref.getInt(SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER, 0);
            notificationNumber = notificationNumber + 1;
            manager.notify(notificationNumber, notification);

            SharedPreferences.Editor e = pref.edit();
            e.putInt(SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER, notificationNumber);
            e.commit();
        }
    }

    /**
     * プリファレンスに保存した前回のNEWS RSSを取得.
     * 
     * @return 前回のNEWS一覧。解析できない場合はnull
     */
    protected List<News> getPreviousNewsList() {

        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        String previousRssString = pref.getString(getsharedPreferenceKeyNewsRss(), null);
        List<News> previousNewsEntityList = null;
        try {
            // Parse failures are swallowed and leave the result null, which CheckNewsTask treats
            // like an empty history, so every fetched item counts as new.
            previousNewsEntityList = RSSUtil.parseRssNews(this, previousRssString);
        } catch (XmlPullParserException e) {
            // 前回のRSSが取得できていないのは仕方がないのでエラーハンドリングしない
        } catch (IOException e) {
            // 前回のRSSが取得できていないのは仕方がないのでエラーハンドリングしない
        } catch (ParseException e) {
            // 前回のRSSが取得できていないのは仕方がないのでエラーハンドリングしない
        }
        return previousNewsEntityList;
    }

    /**
     * サービスが起動しているかを確認する.
     * 
     * @param serviceClassName
     *            サービスクラス名
     * @return 起動していたらtrue
     */
    protected boolean isServiceRunning(final String serviceClassName) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service. The match is a substring of the class
        // name, so a service whose name contains the argument also counts.
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        boolean result = false;
        int serviceNum = serviceList.size();
        for (int i = 0; i < serviceNum; i++) {
            if (-1 < serviceList.get(i).service.getClassName().indexOf(serviceClassName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    protected void reStartLittlePlanetService() {
        // A running instance is stopped first, so startService always gives a fresh start instead
        // of reaching the existing one.
        if (isServiceRunning(LittlePlanet.class.getName())) {
            Log.i("LittlePlanet", "LittlePlanet Service Stop.");
            stopService(new Intent(getBaseContext(), LittlePlanet.class));
        }
        startService(new Intent(getBaseContext(), LittlePlanet.class));
    }

    protected class LoadBatteryStateOrLevelTask extends AsyncTask<Void, Void, Boolean> {
        private ImageView batteryImage;
        private String batteryState;
        private float batteryLevel;

        public LoadBatteryStateOrLevelTask(final ImageView batteryImage) {
            this.batteryImage = batteryImage;
        }

        @Override
        protected Boolean doInBackground(final Void... param) {
            Boolean result = null;

            try {

                // The battery query goes through the shared service handle fetched fresh here, not
                // through the static field.
                ThetaServiceInterface thetaService = ThetaApplication.getThetaService();

                State state = thetaService.getBatteryState();
                batteryState = state.getBatteryState();
                batteryLevel = state.getBatteryLevel();
                result = true;
            } catch (RemoteException e) {
                Log.e(TAG, "failed to get battery level", e);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // On failure the connect-failure toast is shown and the activity is finished, since no
            // battery state could be read.
            if (result) {
                setBatteryStateOrLevel(batteryImage, batteryState, batteryLevel);
            } else {
                failedToConnectToast.show();
                finish();
            }
        }
    }

    /**
     * 撮影エラーのダイアログを表示する.
     */
    protected void showShootFailByDisconnectionDialog() {
        // Closing this dialog finishes the activity; see CameraErrorDialog.
        CameraErrorDialog alertDialog = CameraErrorDialog.newInstance(R.string.text_failed_to_shoot);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * カメラに空きがないエラーのダイアログを表示する.
     */
    protected void showNoFreeSpaceDialog() {
        CameraErrorDialog alertDialog = CameraErrorDialog.newInstance(R.string.text_fail_to_transfer_size_over);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * 保存先のディレクトリを作成し、保存用のストリームを返す.
     * 
     * @param filePath
     *            保存先のファイルパス
     * @return 保存用のストリーム
     */
    public FileOutputStream prepareToSavePhoto(final String filePath) throws FileNotFoundException {
        // Missing parent directories are created first. The mkdirs result is not checked, so a
        // failure shows up as FileNotFoundException from the stream. An existing file at the path
        // is overwritten.
        File saveFile = new File(filePath);
        File parentDir = saveFile.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        return new FileOutputStream(filePath);
    }

    /**
     * API 23未満では常に許可済みとして扱う.
     */
    @Override
    public int checkSelfPermission(final String permission) {
        // LOLLIPOP_MR1 is API 22, so the platform check runs only from API 23 on; earlier versions
        // grant permissions at install and report granted here.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? super.checkSelfPermission(permission)
                : PackageManager.PERMISSION_GRANTED;
    }

    /**
     * カメラのGPS情報を無効にする.
     */
    protected void resetGpsPropertyTask() {
        // Runs asynchronously with a null callback, so its result is not observed here.
        new SetOptionsAsyncTask(getApplicationContext(), new Options().setGpsInfo(GpsInfo.DISABLED_GPS), null)
                .execute();
    }

    /**
     * ログイン成功後に投稿画面へ遷移する必要があれば投稿画面を起動する.
     */
    protected void startPostActivityIfRequired(final Intent intent, final PostUtil postUtil,
            final ThumbnailMakerInterface renderer) {
        String calledFrom = intent.getStringExtra(EXTRA_NAME_CALLED_FROM);
        // Every condition must hold: the caller was login, the HTTP status is 200 or 201, the
        // login result is "ok", and the redirect target is "post".
        if (calledFrom != null && "login".equals(calledFrom)) {
            String apiStatus = intent.getStringExtra("apiStatus");
            String loginResult = intent.getStringExtra("loginResult");
            String imageFileName = intent.getStringExtra("SPHERE_IMAGE_FILENAME");
            if (apiStatus != null && loginResult != null
                    && (String.valueOf(200).equals(apiStatus) || String.valueOf(201).equals(apiStatus))
                    && "ok".equals(loginResult)) {
                String redirectTo = intent.getStringExtra("redirectTo");
                if (redirectTo != null && "post".equals(redirectTo)) {
                    // redirectTo is removed before launching, so a second call with the same
                    // intent does nothing.
                    intent.removeExtra("redirectTo");
                    File imageFile = new File(imageFileName);
                    postUtil.new StartPostActivityTask(imageFile, renderer).execute();
                }
            }
        }
    }

    /**
     * THETAエラーのダイアログ.
     */
    public static class CameraErrorDialog extends ThetaDialogFragment {
        private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";

        /**
         * メッセージIDをセットする.
         * 
         * @param id　メッセージID
         */
        public void setMessageId(int id) {
            Bundle args = new Bundle();
            args.putInt(KEY_MESSAGE_ID, id);
            setArguments(args);
        }

        /**
         * Build the dialog through this factory. The no-argument constructor sets no message id;
         * the id is kept in the arguments, so a re-created dialog still has it.
         */
        public static CameraErrorDialog newInstance(int id) {
            // Example: newInstance(R.string.text_failed_to_shoot) stores that id under
            // KEY_MESSAGE_ID, and onCreateDialog reads it back as the message.
            CameraErrorDialog frag = new CameraErrorDialog();
            frag.setMessageId(id);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setTitle(R.string.error);
            builder.setMessage(getArguments().getInt(KEY_MESSAGE_ID));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // 閉じるボタン押下時に画面を閉じる
                    getActivity().finish();
                }
            });
            // ダイアログ表示
            AlertDialog dialog = builder.create();
            // Back, outside touches and the fragment's own cancel are all disabled, so Close,
            // which finishes the host activity, is the only way out.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * THETAとの接続を切断するタスク.
     *
     */
    protected class CloseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                ThetaServiceInterface theta = ThetaApplication.getThetaService();
                // With no service there is nothing to close, so the task ends quietly; a
                // RemoteException is only logged.
                if (theta != null) {
                    theta.closeThetaConnection();
                }
            } catch (RemoteException e) {
                Log.d("CloseTask", "failed closing session", e);
            }
            return null;
        }
    }

    /**
     * THETAとの接続を確認して撮影画面を起動するタスク.
     * 
     *
     */
    protected class StartCameraTask extends AsyncTask<Void, Void, Boolean> {
        // スライダプログレスの表示起動
        private SimpleProgressDialogFragment dialog;
        private StartCameraTaskCallback startCameraTaskCallback;

        public StartCameraTask(StartCameraTaskCallback callback) {
            startCameraTaskCallback = callback;
        }

        /**
         * Callback-free form; onPostExecute checks the callback for null before calling it.
         */
        public StartCameraTask() {
            // do nothing
        }

        @Override
        protected void onPreExecute() {

            // All four tab icons and labels are set to their unfocused look before connecting; any
            // pair of views missing from the layout is skipped.
            ImageView navDeviceImageView = (ImageView)findViewById(R.id.imageView_nav_device_image);
            TextView navDeviceImageText = (TextView)findViewById(R.id.textView_nav_device_image);
            if(navDeviceImageView != null && navDeviceImageText != null){
                navDeviceImageView.setImageResource(R.drawable.tab_device_image_normal);
                navDeviceImageText.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
            }

            ImageView navCameraImageView = (ImageView)findViewById(R.id.imageView_nav_camera_image);
            TextView navCameraImageText = (TextView)findViewById(R.id.textView_nav_camera_image);
            if(navCameraImageView != null && navCameraImageText != null){
                navCameraImageView.setImageResource(R.drawable.tab_camera_image_normal);
                navCameraImageText.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
            }

            ImageView navTheta360View = (ImageView)findViewById(R.id.imageView_nav_theta360);
            TextView navTheta360Text = (TextView)findViewById(R.id.textView_nav_theta360);
            if(navTheta360View != null && navTheta360Text != null){
                navTheta360View.setImageResource(R.drawable.tab_theta360_normal);
                navTheta360Text.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
            }

            ImageView navSettingView = (ImageView)findViewById(R.id.imageView_nav_setting);
            TextView navSettingText = (TextView)findViewById(R.id.textView_nav_setting);
            if(navSettingView != null && navSettingText != null){
                navSettingView.setImageResource(R.drawable.tab_setting_normal);
                navSettingText.setTextColor(getResources().getColor(R.color.nav_bar_text_color_unfocused));
            }

            dialog = new SimpleProgressDialogFragment();
            dialog.showAllowingStateLoss(getFragmentManager());
        }

        @Override
        protected Boolean doInBackground(final Void... param) {
            Boolean result = null;

            // The result is never null: true when checkCameraIsConnected holds, and false
            // otherwise.
            if (checkCameraIsConnected()) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean connected) {
            // 表示中のプログレスを閉じる
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            // The callback runs before the outcome is handled, on success and on failure alike.
            if(startCameraTaskCallback != null){
                startCameraTaskCallback.onStartPostExecute();
            }
            // connectedでない場合は適切なToastを表示して何もせずに戻る
            if (!connected) {
                // resetTabIcon does nothing in this class; subclasses override it to restore their
                // tab state after a failed connect.
                resetTabIcon();
                failedToConnectToast.show();
            } else {
                ShootingActivityHandler.startShootingActivity(ThetaBaseActivity.this, null);
            }
        }
    }

    /**
     * Lets a caller of StartCameraTask learn that the connection check has finished, whatever its
     * result.
     */
    interface StartCameraTaskCallback{
        void onStartPostExecute();
    }

    /**
     * THETAへ電源ON要求をし、BLEで接続するタスク.
     * 
     */
    private class ConnectBleTask extends AsyncTask<Void, Void, Boolean> {

        SimpleProgressDialogFragment dialog;

        @Override
        protected void onPreExecute(){
            dialog =  new SimpleProgressDialogFragment();
            dialog.showAllowingStateLoss(getFragmentManager());
        }

        @Override
        protected Boolean doInBackground(final Void... param) {
            // Stays null when there is no service or no saved device id, and onPostExecute treats
            // null like failure.
            Boolean b = null;
            try {
                if (thetaService != null) {
                    thetaService.cameraPowerOn();
                    SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                    String deviceId = PrefSettingOptionsUtil.getBluetoothDevicePref(pref);
                    String uuid = ThetaApplication.getAppUuid();

                    // Any existing BLE link is dropped before connecting to the saved device with
                    // the app's uuid. The result of startThetaConnection becomes the task result.
                    if( !TextUtils.isEmpty(deviceId) ) {
                        BleConnector.disconnect();
                        thetaService.connectBle(deviceId, uuid);
                        b = thetaService.startThetaConnection();
                    }
                }
            } catch (RemoteException e) {
                Log.d(TAG, "ConnectBleTask:doInBackground:" + e.getMessage(), e);
                failedToConnectToast.show();
            }
            return b;
        }

        @Override
        protected void onPostExecute(final Boolean bool) {
            // Only an explicit true starts shooting. Null or false shows the BLE failure toast and
            // drops the BLE link.
            if (bool != null && bool) {
                ShootingActivityHandler.startShootingActivity(ThetaBaseActivity.this, null);
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.text_ble_connection_feiler),
                        Toast.LENGTH_LONG).show();
                BleConnector.disconnect();
            }
            // 表示中のプログレスを閉じる
            if( dialog != null && dialog.getDialog() != null){
              dialog.dismissAllowingStateLoss();
            }
        }

    }
    
    /**
     * Finds cameras that advertise the OSC service over DNS-SD, waits CL_SCAN_TIMEOUT, and then
     * resolves one, asks the user to pick one, or falls back when none is found. It uses the
     * activity's fields (thetaService, tmpThetaConnectStatus, toasts), and callFrom tells the
     * post-connect step whether to open the camera album or start shooting.
     */
    public class ThetaSearcher{
        /**
         * Found services are kept only when their type equals this string exactly.
         */
        static final String SERVICE_TYPE = "_osc._tcp.";
        private NsdManager nsdManager;
        private NsdManager.DiscoveryListener discoveryListener;

        /**
         * Filled by onServiceFound and read by the timeout and the select dialog; cleared after a
         * resolve and whenever the dialog is dismissed.
         */
        public ArrayList<NsdServiceInfo> nsdServiceInfoList;
        private Handler handler;

        /**
         * Set by the platform's start and stop callbacks, so stopDiscovery asks to stop only after
         * a start was reported.
         */
        private boolean discoveryStarted;

        //スライダプログレスの表示
        private SimpleProgressDialogFragment progress;
        private String callFrom;

        private NsdServiceInfo thetaInfo;

        /**
         * Milliseconds between starting discovery and deciding what to do with the services found
         * so far.
         */
        private static final long CL_SCAN_TIMEOUT = 1000;


        public NsdServiceInfo getThetaInfo() {
            return thetaInfo;
        }

        public String getCallFrom(){
            return callFrom;
        }

        public void dismissDialog(){
            if(progress != null){
                progress.dismissAllowingStateLoss();
            }
        }

        //コールバック用フィールド
        private GetInstanceAsyncTask.CallBackTask instanceCallBack = new GetInstanceAsyncTask.CallBackTask(){
            @Override
            public void onComplete() {
                if(progress != null){
                    progress.dismissAllowingStateLoss();
                }
                if (thetaService == null) {
                    thetaService = ThetaApplication.getThetaService();
                }

                try {
                    thetaService.startThetaConnection();
                    new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                        @Override
                        public void onComplete(State state) {
                            if (!state.isPluginRunning()) {
                                // Routing by tag: the camera tab opens the album and the floating
                                // button runs StartCameraTask; any other tag does nothing after
                                // connecting.
                                if (callFrom.equals("CAMERA_IMAGE_TAB")) {
                                    CameraAlbumActivity.startView(ThetaBaseActivity.this);
                                }
                                if(callFrom.equals("FROM_FLOATING_SHOOTING_BUTTON")){
                                    new StartCameraTask().execute();
                                }
                            } else {
                                isRunningPluginToast.show();
                            }
                        }

                        @Override
                        public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                            Log.d(TAG, "failedToGetState");
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    
                    //GoogleAnalyticsを追加
                    GoogleAnalyticsTracking.track(getApplicationContext(), "uiAction", "connect_theta_clmode", "connect_on");
                    
                } catch (RemoteException e) {
                    Log.d(TAG, "startThetaConnection", e);
                    }
            }

            @Override
            public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                if(progress != null){
                    progress.dismissAllowingStateLoss();
                }
                // A failed instance request dismisses the progress and shows the connect-failure
                // toast.
                failedToConnectToast.show();
            }

            @Override
            public void onAuthenticationError() {
                // The stored password is cleared and the user is asked for a new one; a confirmed
                // password retries through onDigestAuthPositiveClick with the activity's
                // startActivityCallback.
                deleteDigestPassInPref();
                String serviceName = "";
                if (thetaInfo != null) {
                    serviceName = searcher.getThetaInfo().getServiceName();
                }
                DigestAuthenticationDialog digestAuthDialog = DigestAuthenticationDialog.newInstance(serviceName);
                digestAuthDialog.showAllowingStateLoss(getFragmentManager());
            }
        };

        public ThetaSearcher(){
            nsdManager = (NsdManager)getSystemService(Context.NSD_SERVICE);
            handler = new Handler();
            nsdServiceInfoList = new ArrayList<NsdServiceInfo>();
        }

        public void startDiscovery(String callFrom){

            // Kept for routing after connecting and for choosing a fallback when nothing is found.
            this.callFrom = callFrom;

//         	スライダプログレスの表示起動
             progress = new SimpleProgressDialogFragment();
             progress.showAllowingStateLoss(getFragmentManager());


            // A new listener is made on each call and replaces the previous one, so stopDiscovery
            // always targets the latest search.
            discoveryListener = new NsdManager.DiscoveryListener() {

                @Override
                public void onDiscoveryStarted(String serviceType) {
                    discoveryStarted = true;
                    Log.i(TAG, String.format("Discovery started serviceType=%s", serviceType));
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    discoveryStarted = false;
                    Log.i(TAG, String.format("Discovery stopped serviceType=%s", serviceType));
                    
//                    スライダ表示中なら閉じる
                    if(progress != null){
                        progress.dismissAllowingStateLoss();
                   }
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    Log.i(TAG, String.format("Service found serviceInfo=%s", serviceInfo));
                    // Services of other types reported by the platform are logged but not added to
                    // the list.
                    if (serviceInfo.getServiceType().equals(SERVICE_TYPE)) {
                        nsdServiceInfoList.add(serviceInfo);
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                    Log.i(TAG, String.format("Service lost serviceInfo=%s", serviceInfo));
//                    スライダ表示中なら閉じる
                    if(progress != null){
                        progress.dismissAllowingStateLoss();
                   }
                    // reset the ip address to the default "192.168.1.1"
                    ThetaController.setIpAddress("192.168.1.1");
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    Log.w(TAG, String.format("Failed to start discovery serviceType=%s, errorCode=%d", serviceType, errorCode));
//                    スライダ表示中なら閉じる
                    if(progress != null){
                       progress.dismissAllowingStateLoss();
                    }
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    Log.w(TAG, String.format("Failed to stop discovery serviceType=%s, errorCode=%d", serviceType, errorCode));
//                    スライダ表示中なら閉じる
                    if(progress != null){
                       progress.dismissAllowingStateLoss();
                    }
                }
            };
            // Results arrive through the platform callbacks while the runnable below waits for the
            // timeout on this searcher's handler.
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // Example: one service found is resolved directly; two or more open the select
                    // dialog; none stops discovery and tries the fallbacks.
                    if(!nsdServiceInfoList.isEmpty()){
                        //カメラが一台の場合はresolve
                        if(nsdServiceInfoList.size() == 1){
                            resolveService(nsdServiceInfoList.get(0));
                        }else{
//					    			ダイアログからカメラを選択する
                            NsdServiceSelectDialog dialog = new NsdServiceSelectDialog();
                            dialog.showAllowingStateLoss(getFragmentManager());
                        }
                    }else{
                        // No camera was found on the network, so discovery is stopped before a
                        // fallback is chosen.
                        stopDiscovery();
                        
                        //当該ボタンからの遷移かつcameraConnectができているときのみactivityにいけるように考慮(BLE)
                        if( callFrom.equals("FROM_FLOATING_SHOOTING_BUTTON") 
                                && tmpThetaConnectStatus.isConnectedBle() 
                                && StateTable.CameraPower.ON == tmpThetaConnectStatus.getCameraPower() ){
                            
                            // Floating button with a BLE link to a powered-on camera: shoot over
                            // BLE after the plugin check, without Wi-Fi.
                            new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                                @Override
                                public void onComplete(State state) {
                                    if (!state.isPluginRunning()) {
                                        ShootingActivityHandler.startShootingActivity(ThetaBaseActivity.this, null);
                                    } else {
                                        isRunningPluginToast.show();
                                    }
                                }

                                @Override
                                public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                                    Log.d(TAG, "failedToGetState");
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else{
                            // not found the CAMERA
                            boolean isDoNotShowThisDialogAgin = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE)
                                    .getBoolean(SHARED_PREFERENCE_KEY_DO_NOT_SHOW_INDUCING_DIALOG_AGAIN, false);
                            
                            // The user chose not to see the explanation screen again, so the Wi-Fi
                            // switch dialog opens instead.
                            if (isDoNotShowThisDialogAgin == true) {
                                switchNetworkToCamera(new NetworkSwitcher.SimpleListener() {
                                    
                                    @Override
                                    public void onSuccess() {
                                        // スライダ表示中なら閉じる
                                        if (progress != null) {
                                            progress.dismissAllowingStateLoss();
                                        }
                                        // Nothing was resolved, so the default camera address is
                                        // set before talking to the camera over its Wi-Fi.
                                        ThetaController.setIpAddress("192.168.1.1");
                                        if (WifiController.isConnectedToOsc(getApplicationContext())) {
                                            // On the camera's Wi-Fi without an OSC session:
                                            // connect first, and instanceCallBack routes by
                                            // callFrom afterwards.
                                            if (ThetaController.getConnectionStatus() != ConnectOscApiStatus.OSC1_CONNECTED
                                                    && ThetaController.getConnectionStatus() != ConnectOscApiStatus.OSC2_CONNECTED) {
                                                new GetInstanceAsyncTask(getApplicationContext(), instanceCallBack)
                                                        .execute();
                                            // A started instance request reports its own result
                                            // through instanceCallBack. Otherwise failure is
                                            // reported when, at this moment, neither an OSC
                                            // session nor a BLE link is up.
                                            } else if (ThetaController.getConnectionStatus() == ConnectOscApiStatus.UNCONNECTED
                                                    && BleConnector.getBleConnectStatus() != BleConnectStatus.CONNECTED) {
                                                failedToConnectToast.show();
                                            } else {
                                                // A session is already up: only check for a running
                                                // plugin, then route by callFrom.
                                                new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                                                    
                                                    @Override
                                                    public void onComplete(final State state) {
                                                        if (!state.isPluginRunning()) {
                                                            
                                                            if (callFrom.equals("CAMERA_IMAGE_TAB")) {
                                                                CameraAlbumActivity.startView(ThetaBaseActivity.this);
                                                            }
                                                            if(callFrom.equals("FROM_FLOATING_SHOOTING_BUTTON")){
                                                                new StartCameraTask().execute();
                                                            }
                                                        } else {
                                                            isRunningPluginToast.show();
                                                        }
                                                    }
                                                    
                                                    @Override
                                                    public void onError(final com.galvitro.connectiontask.ThetaCommandResult result) {
                                                        Log.d(TAG, "failedToGetState");
                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        } else {
                                            // The network switch reported success, but the phone
                                            // is not on the camera's Wi-Fi, so the connect-failure
                                            // toast is shown.
                                            failedToConnectToast.show();
                                        }
                                    }
                                    
                                    @Override
                                    public void onFailure() {
                                        Log.d(TAG, "onFailure");
                                        failedToConnectToast.show();
                                    }
                                });
                                
                            } else {
                                // スライダ表示中なら閉じる
                                if (progress != null) {
                                    // The explanation screen receives callFrom, so it knows which
                                    // button started the search.
                                    progress.dismissAllowingStateLoss();
                                }
                                // reset the ip address to the default "192.168.1.1"
                                ThetaController.setIpAddress("192.168.1.1");
                                // WIFI接続ダイアログの代わり.インストール・未接続の説明画面に差し替え
                                InducingConnectToThetaActivity.startView(ThetaBaseActivity.this, callFrom);
                            }
                        }
                    }
                }
            };
            handler.postDelayed(r, CL_SCAN_TIMEOUT);
        }

        public void stopDiscovery(){
            if(handler != null){
                // Removing every pending message also drops the timeout runnable, so stopping
                // early keeps the fallback branches from running.
                handler.removeCallbacksAndMessages(null);	
            }
            if(discoveryStarted){
                nsdManager.stopServiceDiscovery(discoveryListener);
            }

        }

        void resolveService(NsdServiceInfo serviceInfo) {
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Log.w(TAG, String.format("Failed to resolve serviceInfo=%s, errorCode=%d", serviceInfo, errorCode));
                    // A failed resolve only stops discovery; the progress stays until a stop
                    // callback dismisses it.
                    stopDiscovery();
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    Log.i(TAG, String.format("Service resolved serviceInfo=%s", serviceInfo));
                    // Kept so the digest dialog can show the service name after an authentication
                    // error.
                    thetaInfo = serviceInfo;
                    
                    SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
                    String digestAuthPass = pref.getString(SHARED_PREFERENCE_KEY_DIGEST_AUTHENTICATION_PASS, "");
                    String headerWwwAuthenticate = pref.getString(SHARED_PREFERENCE_KEY_HTTP_HEADER_WWW_AUTHENTICATE, "");
                    // Stored credentials are applied only when both the password and the challenge
                    // header are non-empty; deleteDigestPassInPref writes an empty password, which
                    // this check treats as absent.
                    if (!digestAuthPass.isEmpty() && !headerWwwAuthenticate.isEmpty()) {
                        ThetaController.setAuthAccountInfo(serviceInfo.getServiceName(), digestAuthPass, headerWwwAuthenticate);
                    }
                    
                    // The camera's resolved host address and name are set before the instance task
                    // starts.
                    ThetaController.setIpAddress(thetaInfo.getHost().getHostAddress());
                    ThetaController.setSeviceName(thetaInfo.getServiceName());

                    new GetInstanceAsyncTask(getApplicationContext(), instanceCallBack).execute();
                    // After the instance task is started, the list is emptied and discovery
                    // stopped, ending this search.
                    nsdServiceInfoList.clear();
                    stopDiscovery();
                }
            });
        }

        //カメラが複数ネットワークにいるときは選択するようなダイアログ
        public class NsdServiceSelectDialog extends ThetaDialogFragment{
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.ThetaDialog));

                // Names are taken from the list when the dialog is built, and the clicked index
                // maps back into the same list.
                String[] serviceNameList = new String[nsdServiceInfoList.size()];
                for(int i = 0; i < nsdServiceInfoList.size(); i++){
                    serviceNameList[i] = nsdServiceInfoList.get(i).getServiceName();
                }
                builder.setTitle(getString(R.string.cl_camera_list))
                        .setItems(serviceNameList, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "selected nsd service");
                                // The selected service is resolved, which connects through
                                // instanceCallBack in the same way as a single found camera.
                                resolveService(nsdServiceInfoList.get(which));
                            }
                        });
                return builder.create();
            }

            @Override
            public void onCancel(DialogInterface dialog){
                //当該ボタンからの遷移かつcameraConnectができているときのみactivityにいけるように考慮(BLE)
                if(callFrom.equals("FROM_FLOATING_SHOOTING_BUTTON")
                        && tmpThetaConnectStatus.isConnectedBle() 
                        && StateTable.CameraPower.ON == tmpThetaConnectStatus.getCameraPower()){
                    // Cancelling the selection still lets the floating button shoot over BLE when
                    // that link is up and the camera is on; other cases only end the search.
                    new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                        @Override
                        public void onComplete(State state) {
                            if (!state.isPluginRunning()) {
                                ShootingActivityHandler.startShootingActivity(ThetaBaseActivity.this, null);
                            } else {
                                isRunningPluginToast.show();
                            }
                        }

                        @Override
                        public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                            Log.d(TAG, "failedToGetState");
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog){
                // Every close of the dialog ends discovery and empties the list; for a picked
                // item, the resolve call is made in onClick before this dismiss runs.
                stopDiscovery();
                nsdServiceInfoList.clear();
                super.onDismiss(dialog);
            }
        }
    }

    /**
     * Needs a ThetaBaseActivity host: OK casts getActivity and runs ConnectBleTask on the thread
     * pool, and No only cancels the dialog.
     */
    public static class PowerOnDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(getActivity(), R.style.ThetaDialog));
            builder.setMessage(R.string.text_camera_power_on);
            builder.setPositiveButton(R.string.btn_label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((ThetaBaseActivity) getActivity()).new ConnectBleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            builder.setNegativeButton(R.string.btn_label_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
    
    /**
     * Mutable holder for one of the codes below; setResult can change the code after creation.
     */
    protected static class Result{
        public static final int SUCCESS = 0;
        public static final int CANCELLED = 1;
        public static final int NEED_TO_RETRY = 2;
        public static final int FATAL_ERROR = 3;
        public static final int CORRUPTED_FILE_ERROR = 4;
        public static final int FAIL_SAVE_IMAGE = 5;
        public static final int NO_FREE_SPACE = 6;

        private int result;
        public Result(int result){
            this.result = result;
        }
        public void setResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Unused: the tasks and callbacks use com.galvitro.connectiontask.ThetaCommandResult, which has
     * every constant of this one. Named apart so that it does not hide that import in subclasses.
     */
    public enum ActivityCommandResult {
        SUCCESS,
        SUCCESS_INTERVAL,
        CANCEL,
        FAIL_CAMERA_DISCONNECTED,
        FAIL_STORE_FULL,
        FAIL_SAVE_IMAGE,
        FAIL_DEVICE_BUSY,
        FAIL_ILLEGAL_STATE,
        FAIL_MODE_MISMATCH,
        FAIL_INVALID_PARAMETER,
        SUCCESS_COMPOSITE,
        SUCCESS_SELFTIMER,
        FAIL_BLE_CAMERA_ERROR
    }

    /**
     * Only the password is saved; the user name is handed straight to ThetaController by the
     * caller.
     */
    private void saveDigestPassInPref(String digestPass) {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(SHARED_PREFERENCE_KEY_DIGEST_AUTHENTICATION_PASS, digestPass);
        editor.commit();
    }
    
    /**
     * Writes an empty string rather than removing the key; resolveService treats an empty password
     * as no stored credentials.
     */
    private void deleteDigestPassInPref() {
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(SHARED_PREFERENCE_KEY_DIGEST_AUTHENTICATION_PASS, "");
        editor.commit();        
    }
    
    @Override
    public void onDigestAuthPositiveClick(String authUser, String authPass) {
        // Saves the password, applies both credentials, and retries the instance request with the
        // follow-up callback prepared by the click that started the search.
        saveDigestPassInPref(authPass);
        ThetaController.setAuthAccountInfo(authUser, authPass);
        new GetInstanceAsyncTask(getApplicationContext(), startActivityCallback).execute();
    }
    
    @Override
    public void onDigestAuthNegativeClick(ThetaDialogFragment dialog) {
        // Cancelling the password prompt still lets the floating button shoot over BLE when that
        // link is up and the camera is on; in every other case it does nothing.
        if( searcher.getCallFrom().equals("FROM_FLOATING_SHOOTING_BUTTON")
                && tmpThetaConnectStatus.isConnectedBle()
                && StateTable.CameraPower.ON == tmpThetaConnectStatus.getCameraPower() ){
            
            new GetStateAsyncTask(getApplicationContext(), new GetStateAsyncTask.CallBackTask() {
                @Override
                public void onComplete(State state) {
                    if (!state.isPluginRunning()) {
                        ShootingActivityHandler.startShootingActivity(ThetaBaseActivity.this, null);
                    } else {
                        isRunningPluginToast.show();
                    }
                }

                @Override
                public void onError(com.galvitro.connectiontask.ThetaCommandResult result) {
                    Log.d(TAG, "failedToGetState");
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }    

}
