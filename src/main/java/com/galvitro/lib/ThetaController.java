package com.galvitro.lib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galvitro.lib.ble.BleConnector;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.event.StateUpdateChecker;
import com.galvitro.lib.event.StateUpdateListener;
import com.galvitro.lib.eventlistener.ConvertProgressingListener;
import com.galvitro.lib.eventlistener.DataReceivingListener;
import com.galvitro.lib.eventlistener.FirmProgressListener;
import com.galvitro.lib.eventlistener.PreviewEventListener;
import com.galvitro.lib.http.ThetaConnector;
import com.galvitro.lib.http.entity.AccessPoint;
import com.galvitro.lib.http.entity.Applications;
import com.galvitro.lib.http.entity.BluetoothDeviceResponseBody;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.CaptureResponseBody;
import com.galvitro.lib.http.entity.CommandsRequestBody;
import com.galvitro.lib.http.entity.CommandsResponseBody;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.ConvertVideoFormats;
import com.galvitro.lib.http.entity.ConvertVideoFormatsResult;
import com.galvitro.lib.http.entity.DeleteAccessPointParameter;
import com.galvitro.lib.http.entity.FileUriParameters;
import com.galvitro.lib.http.entity.GetImageParameters;
import com.galvitro.lib.http.entity.GetOptionsParameters;
import com.galvitro.lib.http.entity.GetOptionsResponseBody;
import com.galvitro.lib.http.entity.GetVideoParameters;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.ListAccessPointResponseBody;
import com.galvitro.lib.http.entity.ListAllParameters;
import com.galvitro.lib.http.entity.ListAllResponseBody;
import com.galvitro.lib.http.entity.ListApplicationsRsponseBody;
import com.galvitro.lib.http.entity.ListFilesParameters;
import com.galvitro.lib.http.entity.ListPluginsResponseBody;
import com.galvitro.lib.http.entity.MetadataResponseBody;
import com.galvitro.lib.http.entity.MySettingGetOptionsParameters;
import com.galvitro.lib.http.entity.MySettingSetOptionsParameters;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.Parameters;
import com.galvitro.lib.http.entity.Plugins;
import com.galvitro.lib.http.entity.PluginsControlParameters;
import com.galvitro.lib.http.entity.RequestBody;
import com.galvitro.lib.http.entity.SetAccessPointParameter;
import com.galvitro.lib.http.entity.SetBluetoothDeviceParameters;
import com.galvitro.lib.http.entity.SetOptionParameters;
import com.galvitro.lib.http.entity.SetPluginsParameters;
import com.galvitro.lib.http.entity.StartCaptureParameters;
import com.galvitro.lib.http.entity.StartSessionParameters;
import com.galvitro.lib.http.entity.StartSessionResponseBody;
import com.galvitro.lib.http.entity.StateResponseBody;
import com.galvitro.lib.http.entity.StatusRequestBody;
import com.galvitro.lib.http.entity.StatusResponseBody;
import com.galvitro.lib.http.entity.WifiConnectionMode;
import com.galvitro.lib.http.reference.FirmWareCancel;
import com.galvitro.lib.service.PreviewEventListeningService;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThetaController {

    /**
     * BLE疎通の待ち時間
     */
    private static final int BLE_WAKEUP_WAIT = 1500;

    private static final String CAMERA_START_SESSION = "camera.startSession";
    private static final String CAMERA_TAKE_PICTURE = "camera.takePicture";
    private static final String CAMERA_GET_LIVEPREVIEW = "camera._getLivePreview";
    private static final String CAMERA_GET_LIVEPREVIEW2 = "camera.getLivePreview";
    private static final String CAMERA_GET_OPTIONS = "camera.getOptions";
    private static final String CAMERA_SET_OPTIONS = "camera.setOptions";
    private static final String CAMERA_LIST_ALL = "camera._listAll";
    private static final String CAMERA_LIST_FILES = "camera.listFiles";
    private static final String CAMERA_PLUGIN_CONTROL = "camera._pluginControl";
    private static final String CAMERA_SET_PLUGIN = "camera._setPlugin";
    private static final String CAMERA_LIST_PLUGINS = "camera._listPlugins";
    private static final String CAMERA_LIST_APPLICATIONS = "camera._listApplications";
    private static final String CAMERA_GET_IMAGE = "camera.getImage";
    private static final String CAMERA_GET_VIDEO = "camera._getVideo";
    private static final String CAMERA_GET_METADATA = "camera.getMetadata";
    private static final String CAMERA_DELETE = "camera.delete";
    private static final String CAMERA_CLOSE_SESSION = "camera.closeSession";
    private static final String CAMERA_FINISH_WLAN = "camera._finishWlan";
    private static final String CAMERA_START_CAPTURE = "camera._startCapture";
    private static final String CAMERA_START_CAPTURE2 = "camera.startCapture";
    private static final String CAMERA_STOP_CAPTURE = "camera._stopCapture";
    private static final String CAMERA_STOP_CAPTURE2 = "camera.stopCapture";
    private static final String CAMERA_STOP_SELF_TIMER = "camera._stopSelfTimer";
    private static final String CAMERA_CONVERT_VIDEO_FORMAT = "camera._convertVideoFormats";
    private static final String CAMERA_CANCEL_VIDEO_CONVERT = "camera._cancelVideoConvert";
    private static final String CAMERA_SET_BLUETOOTH_DEVICE = "camera._setBluetoothDevice";
    private static final String CAMERA_SET_ACCCESS_POINT = "camera._setAccessPoint";
    private static final String CAMERA_LIST_ACCCESS_POINT = "camera._listAccessPoints";
    private static final String CAMERA_DELETE_ACCCESS_POINT = "camera._deleteAccessPoint";
    public static final String COMMANDS_EXECUTE = "/osc/commands/execute";
    // CaptureStatus
    private static final String CAPTURE_STATUS_SHOOTING = "shooting";
    public static final String OSC_STATE = "/osc/state";
    private static final String OSC_INFO = "/osc/info";
    private static final String COMMANDS_STATUS = "/osc/commands/status";
    private static final String WRITE_FILE = "/_writeFile";
    private static final String TAG = "ThetaController";
    private static final String CAMERA_SET_MY_SETTING = "camera._setMySetting";
    private static final String CAMERA_GET_MY_SETTING = "camera._getMySetting";
    /**
     * THETA本体からのステータスエラー
     */
    private static final String COMMANDS_EXECUTE_RESPONSE_STATE_ERROR = "error";
    public static final String THETA_SSID_PREFIX = "THETA";
    public static final String OSC_SSID_POSTFIX = ".OSC";
    /**
     * SimpleDateFormat is not thread-safe, so concurrent use of this shared instance needs outside
     * synchronisation.
     */
    public static final SimpleDateFormat CAPTURE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
    public static final String LICENCE = "/legal-information/open-source-licenses";
    /**
     * The single shared instance holds no state of its own. Everything it uses lives in the static
     * fields below, so all callers share one connection, session and context.
     */
    private static final ThetaController instance = new ThetaController();
    private static Context context;
    private static String sessionId = null;
    private static ThetaConnector connector = null;
    /**
     * This is the AP-mode camera address. getConnectionMode and getInstance compare against this
     * exact string.
     */
    private static String ipAddress = "192.168.1.1";
    private static String seviceName = null;
    private static ConnectOscApiStatus connectStatus = ConnectOscApiStatus.UNCONNECTED;
    public static final String OSC_CHECK_FOR_UPDATE = "/osc/checkForUpdates";
    /**
     * This caches the camera's /osc/info reply. getInfo returns it instead of querying again while
     * it is non-null.
     */
    public static InfoResponseBody info;
    public static final String THETA_MODEL_NAME = "RICOH THETA S";
    public static final String THETA_SC_MODEL_NAME = "RICOH THETA SC";
    public static final String THETA_V_MODEL_NAME = "RICOH THETA V";

    /**
     * OSC2接続状況<br>
     *
     * @return ConnectOscApiStatus OSC2接続フラグ
     */
    public static ConnectOscApiStatus getConnectionStatus() {
        return connectStatus;
    }

    /**
     * OSC2接続状況<br>
     *
     * @param state OSC2接続状況
     */
    public static void setConnectStatus(ConnectOscApiStatus state) {
        connectStatus = state;
    }

    /**
     * set auth connect info<br>
     *
     * @param username auth connect username
     * @param password auth coonect password
     */
    public static void setAuthAccountInfo(String username, String password) {
        // The connector is null until getInstance has run.
        connector.setAuthInfo(username, password);
    }

    /**
     * set auth connect info<br>
     *
     * @param username auth connect username
     * @param password auth coonect password
     * @param nonce    value of WWW-Authenticate in header
     */
    public static void setAuthAccountInfo(String username, String password, String nonce) {
        connector.setAuthInfo(username, password, nonce);
    }

    /**
     * Wi-Fi デバイスのIPアドレス
     *
     * @param _ipAdress IPアドレス
     */
    public static void setIpAddress(String _ipAdress) {
        ipAddress = _ipAdress;
    }

    /**
     * get set ip address
     *
     * @return ipaddress;
     */
    public static String getIpAddress() {
        return ipAddress;
    }

    /**
     * THETAとの接続モードを返す
     *
     * @return WifiConnectionMode AP_MODE:AP接続 CL_MODE:CL接続
     */
    public static WifiConnectionMode getConnectionMode() {
        // The mode is derived only from the address string. Any address other than this exact
        // default, including one with a different format, is treated as CL mode.
        return ipAddress.equals("192.168.1.1") ? WifiConnectionMode.AP_MODE : WifiConnectionMode.CL_MODE;
    }

    /**
     * private constructor.
     */
    private ThetaController() {
    }

    /**
     * インスタンスを取得<br>
     *
     * @param _context        Context
     * @param toForceWifi true:Wi-Fiへ接続する false:BLE接続のまま
     * @return ThetaController
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public static ThetaController getInstance(Context _context, boolean toForceWifi) throws ThetaException, ThetaIOException {
        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo w_info = wifiManager.getConnectionInfo();
        // Android returns a UTF-8 SSID wrapped in double quotes, hence the trailing quote in the
        // match. An SSID ending in ".OSC" forces the AP address, overriding any address set
        // through setIpAddress.
        if (w_info.getSSID().endsWith(OSC_SSID_POSTFIX + "\"")) {
            ipAddress = "192.168.1.1";
        }
        // Each getInstance replaces the shared connector. Auth info must be set after this call:
        // before it the connector is null, and anything set on the old connector is dropped.
        connector = new ThetaConnector(ipAddress);
        return startConnection(_context, toForceWifi);
    }

    /**
     * インスタンスを取得<br>
     *
     * @param _context Context
     * @return ThetaController
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public static ThetaController getInstance(Context _context) throws ThetaException, ThetaIOException {
        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo w_info = wifiManager.getConnectionInfo();
        if (w_info.getSSID().endsWith(OSC_SSID_POSTFIX + "\"")) {
            ipAddress = "192.168.1.1";
        }
        connector = new ThetaConnector(ipAddress);
        return startConnection(_context, false);
    }

    /**
     * THETAへの接続開始<br>
     *
     * @param _context        Context
     * @param toForceWifi true:Wi-Fiへ接続する false:BLE接続のまま
     * @return ThetaController
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public static ThetaController startConnection(Context _context, boolean toForceWifi) throws ThetaException, ThetaIOException {

        context = _context;
        // All connecting work happens only while UNCONNECTED. Once OSC1 or OSC2 is set, later
        // calls just store the new context and return the singleton.
        if (ConnectOscApiStatus.UNCONNECTED == connectStatus) {
            // The Wi-Fi path is used when it is forced or when BLE is not up. An active BLE link
            // otherwise keeps the controller on BLE.
            if (toForceWifi || BleConnectStatus.CONNECTED != BleConnector.getBleConnectStatus()) {
                try {
                    // There is a fixed 1 s pause before the first HTTP request on the Wi-Fi path.
                    // If it is interrupted, the session is cleared and the interrupt surfaces as
                    // ThetaIOException.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    sessionId = null;
                    throw new ThetaIOException(ex.getMessage());
                }
                info = instance.getInfo(toForceWifi);
                String modelName = info.getModel();
                // The model name must match exactly (case-sensitive). S and SC get an OSC1
                // session; V gets OSC2 with no session. For any other name connectStatus stays
                // UNCONNECTED, so the clock check below takes the BLE branch of getOptions or
                // throws.
                if (modelName != null && (modelName.equals(THETA_MODEL_NAME) || modelName.equals(THETA_SC_MODEL_NAME))) {
                    try {
                        instance.startSession();
                        connectStatus = ConnectOscApiStatus.OSC1_CONNECTED;
                    } catch (ThetaException | ThetaIOException ex) {
                        sessionId = null;
                        throw ex;
                    }
                } else if (modelName != null && modelName.equals(THETA_V_MODEL_NAME)) {
                    connectStatus = ConnectOscApiStatus.OSC2_CONNECTED;
                }

                try {
                    // The camera clock is written only when it differs from the phone by a minute
                    // or more (see DiffWithinOneMinute).
                    if (!DiffWithinOneMinute()) {
                        instance.setOptions(new Options().setDateTimeZone(new Date()));
                    }
                } catch (ThetaException ex) {
                    // Illegal status , Killed initializing status
                    if (1002 == ex.getStatus() || 1007 == ex.getStatus()) {
                        return instance;
                    } else {
                        // If the camera is shooting, the clock error is swallowed and the
                        // connection is kept. Note that this getState call can itself throw, and
                        // that would replace the original exception.
                        if (instance.getState().getState().getCaptureStatus().equals(CAPTURE_STATUS_SHOOTING)) {
                            return instance;
                        } else {
                            // Error TimeZone
                            if (1020 == ex.getStatus()) {
                                throw ex;
                            } else {
                                sessionId = null;
                                throw ex;
                            }
                        }
                    }
                } catch (ThetaIOException ex) {
                    sessionId = null;
                    throw ex;
                }
            } else if (info != null) {

                return instance;
            } else {
                // On the BLE path info comes over BLE, and connectStatus stays UNCONNECTED, so
                // later calls keep routing to BLE. The clock is synced only while the camera
                // reports power ON.
                info = instance.getInfo(toForceWifi);
                int cameraPower = instance.getCameraPower();
                if (cameraPower == StateTable.CameraPower.ON.getValue()) {
                    if (!DiffWithinOneMinute()) {
                        instance.setOptions(new Options().setDateTimeZone(new Date()));
                    }
                }
            }
        }

        return instance;
    }

    /**
     * set connect THETA Serial No.
     *
     * @param _seviceName THEATA Serial No.最後の文字列のみ
     */
    public static void setSeviceName(String _seviceName) {
        seviceName = _seviceName;
    }

    /**
     * get connect THETA Serial No.
     *
     * @return THEATA Serial No.最後の文字列のみ
     */
    public static String getSeviceName() {

        return seviceName;
    }


    /**
     * セッション開始<br>
     *
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void startSession() throws ThetaException, ThetaIOException {
        StartSessionParameters ssp = new StartSessionParameters();
        ssp.setTimeout(0);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_START_SESSION, ssp);
        // The session id is kept statically and attached to every later OSC1 command. A failure
        // here leaves the previous value, which startConnection then clears.
        StartSessionResponseBody ssr = post(context, COMMANDS_EXECUTE, body, StartSessionResponseBody.class);
        sessionId = ssr.getResults().getSessionId();
    }

    /**
     * BLEデバイスと接続開始
     *
     * @param deviceName Bluetooth Device Name
     * @param deviceId   Bluetooth Device Id
     * @return スキャン開始結果
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public static boolean connectBle(String deviceName, String deviceId) throws ThetaIOException {
        return BleConnector.startScan(context, deviceName, deviceId);
    }

    /**
     * スマートフォンのBluetooth電源状態の確認<br>
     *
     * @return ボタンの状態
     */
    public boolean checkPhoneBluetoothPower() {
        return BleConnector.checkPhoneBluetoothPower(context);
    }

    /**
     * THETA本体への設定<br>
     *
     * @param options 設定項目のObject<br>
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void setOptions(Options options) throws ThetaException, ThetaIOException {
        if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            SetOptionParameters params = new SetOptionParameters();
            // Only OSC1 commands carry the session id; OSC2 requests leave it unset.
            if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
                params.setSessionId(sessionId);
            }
            params.setOptions(options);
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_SET_OPTIONS, params);
            try {
                post(context, COMMANDS_EXECUTE, body);
            } catch (ThetaException e) {
                // Only 1012 is retried. The session id is re-read from /osc/state and the same
                // options are sent again. Each further 1012 triggers another reset and retry,
                // because the retry recurses with no count.
                if (1012 != e.getStatus()) {
                    throw e;
                }
                // is timeout
                instance.resetSessionId();
                instance.setOptions(options);
            }
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.setOptions(options);
        } else {
            throw new ThetaIOException("Not connected to RICOH THETA.");
        }
    }

    /**
     * THETA本体の情報取得<br>
     *
     * @param names 情報取得項目のObject<br>
     * @return 取得結果<br>
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public Options getOptions(OptionNames names) throws ThetaException, ThetaIOException {
        Options options = null;
        if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            GetOptionsParameters params = new GetOptionsParameters();
            if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
                params.setSessionId(sessionId);
            }
            params.setOptionNames(names);
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_OPTIONS, params);
            try {
                GetOptionsResponseBody responseBody = post(context, COMMANDS_EXECUTE, body, GetOptionsResponseBody.class);
                options = responseBody.getResults().getOptions();
            } catch (ThetaException e) {
                // Same 1012 handling as setOptions: re-read the session id, then re-issue the
                // query with the same names.
                if (1012 != e.getStatus()) {
                    throw e;
                }
                // is timeout
                instance.resetSessionId();
                options = instance.getOptions(names);
            }

        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            options = BleConnector.getOptions(names);
        } else {
            throw new ThetaIOException("Not connected to RICOH THETA.");
        }
        return options;
    }

    /**
     * 写真のキャプチャー<br>
     * 現在のカメラ状態にて撮影を行う<br>
     *
     * @return コマンドID
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public String takePicture() throws ThetaException, ThetaIOException {
        String captureId;
        if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            Parameters parameters = new Parameters();
            if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
                parameters.setSessionId(sessionId);
            }
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_TAKE_PICTURE, parameters);
            CaptureResponseBody response = post(context, COMMANDS_EXECUTE, body, CaptureResponseBody.class);
            captureId = checkErrorOnShooting(context, response);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.takePicture();
            // Over BLE there is no camera command id, so this fixed string is returned. It cannot
            // be passed to getStatus.
            captureId = "takePictureBle";
        } else {
            throw new ThetaIOException("Not connected to RICOH THETA.");
        }
        return captureId;
    }

    /**
     * セルフタイマーを終了する<br>
     *
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void stopSelfTimer() throws ThetaException, ThetaIOException {
        if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            Parameters parameters = new Parameters();
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_STOP_SELF_TIMER, parameters);
            post(context, COMMANDS_EXECUTE, body);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.stopSelfTimer();
        } else {
            throw new ThetaIOException("Not connected to RICOH THETA.");
        }
    }

    /**
     * 動画、インターバル撮影のキャプチャー<br>
     * 現在のカメラ状態にて撮影を行う<br>
     *
     * @param mode
     * @return コマンドID
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public String startCapture(String mode) throws ThetaException, ThetaIOException {
        String captureId;
        if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            StartCaptureParameters parameters = new StartCaptureParameters();
            CommandsRequestBody body = null;
            parameters.setMode(mode);
            if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
                parameters.setSessionId(sessionId);
                body = new CommandsRequestBody(CAMERA_START_CAPTURE, parameters);
            } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
                body = new CommandsRequestBody(CAMERA_START_CAPTURE2, parameters);
            }
            CaptureResponseBody response = post(context, COMMANDS_EXECUTE, body, CaptureResponseBody.class);
            captureId = checkErrorOnShooting(context, response);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.startCapture(mode);
            // For example, mode "video" gives "startCaptureBlevideo". This is not a camera command
            // id.
            captureId = "startCaptureBle" + mode;
        } else {
            throw new ThetaIOException("Not connected to RICOH THETA.");
        }
        return captureId;
    }

    /**
     * 動画、インターバル撮影のSTOP<br>
     *
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void stopCapture() throws ThetaException, ThetaIOException {
        if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            Parameters parameters = new Parameters();
            CommandsRequestBody body = null;
            if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
                parameters.setSessionId(sessionId);
                body = new CommandsRequestBody(CAMERA_STOP_CAPTURE, parameters);
            } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
                body = new CommandsRequestBody(CAMERA_STOP_CAPTURE2, parameters);
            }
            post(context, COMMANDS_EXECUTE, body);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.stopCapture();
        } else {
            throw new ThetaIOException("Not connected to RICOH THETA.");
        }
    }

    /**
     * Bluetoothデバイスの登録<br>
     * カメラタイプがOSC1の場合は、処理は行わない<br>
     *
     * @param uuid UUID
     * @return デバイス名
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public String setBluetoothDevice(String uuid) throws ThetaException, ThetaIOException {

        SetBluetoothDeviceParameters parameters = new SetBluetoothDeviceParameters();
        CommandsRequestBody body = null;
        String deviceName;
        parameters.setUuid(uuid);
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            // OSC1 has no device registration, so null is returned without a request.
            deviceName = null;
        } else {
            if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
                body = new CommandsRequestBody(CAMERA_SET_BLUETOOTH_DEVICE, parameters);
            }
            BluetoothDeviceResponseBody response = post(context, COMMANDS_EXECUTE, body, BluetoothDeviceResponseBody.class);
            deviceName = response.getResults().getDeviceName();
        }
        return deviceName;
    }

    /**
     * THETA状態取得<br>
     *
     * @return ステータス
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public StateResponseBody getState() throws ThetaException, ThetaIOException {
        StateResponseBody responseBody;
        if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            responseBody = post(context, OSC_STATE, null, StateResponseBody.class);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            responseBody = BleConnector.getState();
        } else {
            throw new ThetaIOException("Not connected to RICOH THETA.");
        }
        return responseBody;
    }

    /**
     * THETAセッションID更新<br>
     * THETAの状態から現在のセッションIDを取得し直す
     *
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void resetSessionId() throws ThetaException, ThetaIOException {
        // Reads the session id the camera currently holds from /osc/state. This is used to recover
        // after a 1012 status.
        sessionId = instance.getState().getState().getSessionId();
    }

    /**
     * Get Preview Data<br>
     * <pre>
     * {@code
     * InputStream inputStream = con.getLivePreview().getInputStream();
     * }
     * </pre>
     *
     * @return HttpURLConnection
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public HttpURLConnection getLivePreview() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        CommandsRequestBody body = null;
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            parameters.setSessionId(sessionId);
            body = new CommandsRequestBody(CAMERA_GET_LIVEPREVIEW, parameters);
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            body = new CommandsRequestBody(CAMERA_GET_LIVEPREVIEW2, parameters);
        }
        // For OSC1 the preview command carries the session id. The OSC2 command name differs and
        // carries no session.
        return connector.initHttpLivePreviewConnection(context, COMMANDS_EXECUTE, body);
    }

    /**
     * プレビュー画像のイベントリスナー<br>
     *
     * @param listener PreviewEventListener
     * @throws ThetaException
     */
    public void setPreviewEventListener(PreviewEventListener listener) throws ThetaException {
        PreviewEventListeningService.setEventListener(listener);
    }

    /**
     * MySetting設定<br>
     *
     * @param options 設定項目のObject<br>
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void setMySetting(Options options) throws ThetaException, ThetaIOException {
        CommandsRequestBody body = null;
        // In OSC1 mode no session id is attached to this command.
        if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            MySettingSetOptionsParameters params = new MySettingSetOptionsParameters();
            params.setOptions(options);
            body = new CommandsRequestBody(CAMERA_SET_MY_SETTING, params);
        } else if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            SetOptionParameters params = new SetOptionParameters();
            params.setOptions(options);
            body = new CommandsRequestBody(CAMERA_SET_MY_SETTING, params);
        }
        post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * MySetting情報取得<br>
     *
     * @param options 情報取得項目のObject<br>
     * @return options
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public Options getMySetting(OptionNames options) throws ThetaException, ThetaIOException {
        CommandsRequestBody body = null;
        if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            MySettingGetOptionsParameters params = new MySettingGetOptionsParameters();
            params.setOptionNames(options);
            body = new CommandsRequestBody(CAMERA_GET_MY_SETTING, params);
        } else if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            GetOptionsParameters params = new GetOptionsParameters();
            params.setOptionNames(options);
            body = new CommandsRequestBody(CAMERA_GET_MY_SETTING, params);
        }
        GetOptionsResponseBody responseBody = post(context, COMMANDS_EXECUTE, body, GetOptionsResponseBody.class);
        return responseBody.getResults().getOptions();
    }

    /**
     * THETAの情報取得<br>
     *
     * @return ThetaのInfo
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public InfoResponseBody getInfo() throws ThetaException, ThetaIOException {
        return getInfo(false);
    }

    /**
     * THETAの情報取得<br>
     *
     * @param forceWifi Wi-Fi経由でTHETAにアクセス <BR>
     *                  BLE接続はキャンセルされない<BR>
     * @return ThetaのInfo
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public InfoResponseBody getInfo(Boolean forceWifi) throws ThetaException, ThetaIOException {
        InfoResponseBody responseBody;
        // forceWifi is unboxed, so passing null throws NullPointerException. When true, the
        // request always goes over HTTP and ignores the cached info.
        if (forceWifi) {
            responseBody = get(context, OSC_INFO, InfoResponseBody.class);
        } else if (ConnectOscApiStatus.UNCONNECTED != connectStatus) {
            // Cached info is reused until closeSession clears it, and it is cleared only when BLE
            // is not connected.
            if (info == null) {
                responseBody = get(context, OSC_INFO, InfoResponseBody.class);
            } else {
                responseBody = info;
            }
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            if (info == null) {
                responseBody = BleConnector.getInfo();
            } else {
                responseBody = info;
            }
        } else if (ConnectOscApiStatus.UNCONNECTED == connectStatus) {
            throw new ThetaException(1007, "Theta is not connecting.");
        } else {
            responseBody = get(context, OSC_INFO, InfoResponseBody.class);
        }
        return responseBody;
    }

    /**
     * 内臓メモリー、SDカード両方の撮影データの一覧を表示<br>
     *
     * @param entryCount        一覧を取得する数を指定する
     * @param continuationToken 絞込みの条件を指定する OSC1のみで使用
     * @param types             詳細情報を取得するか<br>
     * @param fileType          OSC2のfileTypeに対応<br>
     * @param position          何番目からエントリーするかの指定
     *                          <br>
     * @return result
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public ListAllResponseBody listAll(int entryCount, String continuationToken, boolean types, String fileType, int position)
            throws ThetaException, ThetaIOException {
        ListAllResponseBody larb = null;

        // With neither OSC1 nor OSC2 connected, null is returned.
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            ListAllParameters parameters = new ListAllParameters(entryCount);
            parameters.setContinuationToken(continuationToken);
            parameters.setDetail(types);
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_LIST_ALL, parameters);
            larb = post(context, COMMANDS_EXECUTE, body, ListAllResponseBody.class);
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            // On OSC2, continuationToken and types are ignored. Detail is always requested and the
            // image size passed is 0.
            larb = this.listFiles(entryCount, true, fileType, position, 0);
        }
        return larb;
    }

    private ListAllResponseBody listFiles(int entryCount, boolean detail, String fileType, int position, int imageSize)
            throws ThetaException, ThetaIOException {

        ListFilesParameters params = new ListFilesParameters(fileType, entryCount, imageSize);
        params.setStartPosition(position);
        params.setDetail(detail);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_LIST_FILES, params);
        return post(context, COMMANDS_EXECUTE, body, ListAllResponseBody.class);
    }


    public ListAllResponseBody listFiles(int entryCount, boolean detail, String fileType, String _startFileUrl, int types)
            throws ThetaException, ThetaIOException {

        ListFilesParameters params = new ListFilesParameters(fileType, entryCount, types);
        params.setStartFileUrl(_startFileUrl);
        params.setDetail(detail);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_LIST_FILES, params);
        return post(context, COMMANDS_EXECUTE, body, ListAllResponseBody.class);
    }

    /**
     * ListApplications<br>
     *
     * @return アプリケーションの一覧 OSC1の場合はnull
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public List<Applications> listApplications() throws ThetaException, ThetaIOException {
        List<Applications> list = null;
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            // OSC1は非対応
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_LIST_APPLICATIONS, new Parameters());
            ListApplicationsRsponseBody applications = post(context, COMMANDS_EXECUTE, body, ListApplicationsRsponseBody.class);
            list = applications.getResults().getApplications();
        } else {
            // Every status other than OSC1 or OSC2 asks BLE for the list, without checking BLE's
            // connect status.
            list = BleConnector.getApplicationsList();
        }
        return list;
    }

    /**
     * ListPlugins<br>
     *
     * @return プラグインの一覧 OSC2以外はnull
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public List<Plugins> listPlugins() throws ThetaException, ThetaIOException {
        List<Plugins> list = null;
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            // OSC1は非対応
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_LIST_PLUGINS, new Parameters());
            ListPluginsResponseBody plugins = post(context, COMMANDS_EXECUTE, body, ListPluginsResponseBody.class);
            list = plugins.getResults().getPlugins();
        }
        return list;
    }

    /**
     * SetPlugin<br>
     *
     * @param plugins Plugins
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void setPlugin(Plugins plugins) throws ThetaException, ThetaIOException {
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            // OSC1は非対応
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_SET_PLUGIN, new SetPluginsParameters(plugins));
            post(context, COMMANDS_EXECUTE, body);
        }
    }

    /**
     * PluginControl<br>
     *
     * @param action Plugins Action
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void pluginControl(String action) throws ThetaException, ThetaIOException {

        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            // OSC1は非対応
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_PLUGIN_CONTROL, new PluginsControlParameters(action));
            post(context, COMMANDS_EXECUTE, body);
        }

    }

    /**
     * Image接続<br>
     * <p>
     * <pre>
     *     {@code
     *     getImage("http://192.168.1.1/files/100××100××/××××10.JPG", receivingHandler)
     *     }
     * </pre>
     *
     * @param fileUri ファイルのURI
     * @param handler DataReceivingListener
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void getImage(String fileUri, DataReceivingListener handler) throws ThetaException, ThetaIOException {
        CommandsRequestBody body = null;
        // OSC1 fetches through a camera command, while OSC2 does a plain GET of the file path.
        // With neither connected, nothing is fetched and nothing is thrown. The URI doubles as the
        // transfer key for cancelTransfer.
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            GetImageParameters imageParameters = new GetImageParameters(fileUri);
            body = new CommandsRequestBody(CAMERA_GET_IMAGE, imageParameters);
            post(context, COMMANDS_EXECUTE, body, handler, fileUri);
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            getDownloadFile(fileUri, handler, body);
        }
    }

    /**
     * 動画の接続<br>
     * <pre>
     *     {@code
     *     getVideo("http://192.168.1.1/files/100××100××/R××××.MP4", receivingHandler)
     *     }
     * </pre>
     *
     * @param fileUri ファイルのURI
     * @param handler DataReceivingListener
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void getVideo(String fileUri, DataReceivingListener handler) throws ThetaException, ThetaIOException {
        CommandsRequestBody body = null;
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            GetVideoParameters GetVideoParameters = new GetVideoParameters(fileUri);
            body = new CommandsRequestBody(CAMERA_GET_VIDEO, GetVideoParameters);
            post(context, COMMANDS_EXECUTE, body, handler, fileUri);
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            getDownloadFile(fileUri, handler, body);
        }
    }

    private void getDownloadFile(String fileUri, DataReceivingListener handler, CommandsRequestBody body) throws ThetaException, ThetaIOException {
        String url = fileUri;
        int index = url.indexOf("/files");
        if (0 < index) {
            url = fileUri.substring(index);
        }
        get(context, url, body, handler, fileUri);
    }

    /**
     * cancel transfer<br>
     *
     * @param fileUri ファイルのURI
     */
    public void cancelTransfer(String fileUri) {
        // The key must be the same fileUri that was passed to getImage or getVideo, since that
        // string is the saveId of the transfer.
        connector.cancelTransfer(fileUri);
    }

    /**
     * Image Thumbnail接続<br>
     * <pre>
     *     {@code
     *     byte[] bytes = getImageThumbnail("http://192.168.1.1/files/100××100××/××××10.JPG")
     *     }
     * </pre>
     *
     * @param fileUri ファイルのURI
     * @return byte[]　画像のバイナリ
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public byte[] getImageThumbnail(String fileUri) throws ThetaException, ThetaIOException {

        byte[] imageData = null;
        CommandsRequestBody body = null;
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            GetImageParameters imageParameters = new GetImageParameters(fileUri);
            imageParameters.setType("thumb");
            body = new CommandsRequestBody(CAMERA_GET_IMAGE, imageParameters);
            imageData = post(context, COMMANDS_EXECUTE, body);
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            imageData = getDownloadFileThumbnail(fileUri, body);
        }
        return imageData;
    }

    /**
     * 動画のサムネイルの接続<br>
     * <pre>
     *     {@code
     *     byte[] bytes = getVideoThumbnail("http://192.168.1.1/files/100××100××/R××××.MP4")
     *     }
     * </pre>
     *
     * @param fileUri ファイルのURI
     * @return byte[]　画像のバイナリ
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public byte[] getVideoThumbnail(String fileUri) throws ThetaException, ThetaIOException {

        byte[] imageData = null;
        CommandsRequestBody body = null;
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            GetVideoParameters parameters = new GetVideoParameters(fileUri);
            parameters.setType("thumb");
            body = new CommandsRequestBody(CAMERA_GET_VIDEO, parameters);
            imageData = post(context, COMMANDS_EXECUTE, body);
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            imageData = getDownloadFileThumbnail(fileUri, body);
        }
        return imageData;
    }


    private byte[] getDownloadFileThumbnail(String fileUri, CommandsRequestBody body) throws ThetaException, ThetaIOException {
        String url = fileUri;
        if (-1 != url.indexOf("http://")) {
            url = fileUri.substring("http://".length() + getIpAddress(fileUri).length());
        }
        url = url + "?type=thumb";
        return get(context, url, body);
    }


    static String getIpAddress(String url) {
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            StringBuilder sb = new StringBuilder(16);
            // groupCount is always 4 here, one per octet, so dots go only between octets.
            for (int g = 1; g <= matcher.groupCount(); g++) {
                int i = Integer.parseInt(matcher.group(g));
                if (i < 0 || 255 < i) {
                    return "";
                }
                if (0 != sb.length()) {
                    sb.append('.');
                }
                sb.append(i);
            }
            return sb.toString();
        } else {
            return "";
        }
    }


    /**
     * 静止画の該当情報<br>
     * OSC1以外はnullを返す
     *
     * @param fileUri ファイルのURI
     * @return Metadataのオブジェクト<br>
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public MetadataResponseBody getMetadata(String fileUri) throws ThetaException, ThetaIOException {
        MetadataResponseBody result = null;
        // Only OSC1 supports this; any other status returns null.
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            FileUriParameters parameters = new FileUriParameters(fileUri);
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_GET_METADATA, parameters);
            result = post(context, COMMANDS_EXECUTE, body, MetadataResponseBody.class);
        }
        return result;
    }

    /**
     * カメラ内のファイルを削除する<br>
     * <pre>
     *     {@code
     *     delete("http://192.168.1.1/files/100××100××/××××.JPG");
     *     }
     * </pre>
     *
     * @param fileUri ファイルのURI
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void delete(String fileUri) throws ThetaException, ThetaIOException {

        // OSC2 goes through the array form. While unconnected, nothing is deleted and nothing is
        // thrown.
        if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
            FileUriParameters parameters = new FileUriParameters(fileUri);
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_DELETE, parameters);
            post(context, COMMANDS_EXECUTE, body);
        } else if (ConnectOscApiStatus.OSC2_CONNECTED == connectStatus) {
            String[] fileUrls = {fileUri};
            delete(fileUrls);
        }
    }


    /**
     * カメラ内のファイルを削除する OSC2<br>
     * <pre>
     *     {@code
     *     delete(urls);
     *     }
     * </pre>
     *
     * @param fileUrls ファイルのURIの配列
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void delete(String[] fileUrls) throws ThetaException, ThetaIOException {
        // This sends without checking connectStatus or adding a session id.
        FileUriParameters parameters = new FileUriParameters(fileUrls);
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_DELETE, parameters);
        post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * WifiCLモードのセッションを切断する<br>
     *
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void finishWlan() throws ThetaException, ThetaIOException {
        Parameters parameters = new Parameters();
        parameters.setSessionId(sessionId);
        // The static session id is sent as is, and under OSC2 it is null.
        CommandsRequestBody body = new CommandsRequestBody(CAMERA_FINISH_WLAN, parameters);
        post(context, COMMANDS_EXECUTE, body);
    }

    /**
     * Camera power on.<br>
     *
     * @return true
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public boolean cameraPowerOn() throws ThetaIOException, ThetaException {
        if (ConnectOscApiStatus.UNCONNECTED == connectStatus) {
            if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
                // This only acts over BLE while Wi-Fi is unconnected. It returns true on every
                // path and never checks that the camera actually woke.
                BleConnector.setCameraPower(StateTable.CameraPower.ON.getValue());
                long startTimerTime = System.currentTimeMillis();
                // BLE疎通の待ち時間
                long waitTime = BLE_WAKEUP_WAIT;
                while (true) {
                    try {
                        // This gives the camera BLE_WAKEUP_WAIT ms after the power command. An
                        // interrupt is caught here and not re-raised.
                        Thread.sleep(waitTime);
                        return true;
                    } catch (InterruptedException ignored) {
                        waitTime = BLE_WAKEUP_WAIT - (System.currentTimeMillis() - startTimerTime);
                        if (waitTime <= 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return true;
    }

    /***
     * Camera power<br>
     *
     * @return BLE接続中はカメラの電源状態、それ以外はOFF
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public int getCameraPower() throws ThetaIOException, ThetaException {
        // Power is reported only over BLE. With only Wi-Fi connected this returns OFF.
        int cameraPower = (int) StateTable.CameraPower.OFF.getValue();
        if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            cameraPower = BleConnector.getCameraPower();
        }
        return cameraPower;
    }

    /**
     * 動画ファイルの変換<br>
     *
     * @param format    変換パラメータ
     * @param listener  変換の進捗リスナー
     * @param totalTime 録画時間（秒）
     * @return 変換ファイルのパス
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     * @throws ThetaException   St system error occurs.
     */
    public String convertVideoFile(ConvertVideoFormats format, ConvertProgressingListener listener, int totalTime) throws ThetaIOException, ThetaException {
        String response = null;
        // Without an OSC2 connection nothing is converted. The listener is told 100% straight away
        // and the source URL is returned unchanged.
        if (ConnectOscApiStatus.OSC2_CONNECTED != getConnectionStatus()) {
            listener.onConvert(1f);
            response = format.getFileUrl();
        } else {

            CommandsRequestBody body = new CommandsRequestBody(CAMERA_CONVERT_VIDEO_FORMAT, format);
            ConvertVideoFormatsResult result = post(context, COMMANDS_EXECUTE, body, ConvertVideoFormatsResult.class);
            // Only "inProgress" leads to polling. "done" returns the converted URL at once. Any
            // other state, including "error", becomes 1009 carrying the source file URL.
            switch (result.getState()) {
                case "inProgress":
                    listener.onConvert(0f);
                    response = convertingMonitor(result.getId(), listener, totalTime);
                    break;
                case "done":
                    listener.onConvert(0f);
                    response = result.getResults().getFileUrl();
                    break;
                default:
                    throw new ThetaException(1009, format.getFileUrl(), getCameraErrors(context));
            }
        }
        return response;
    }


    private String convertingMonitor(String id, ConvertProgressingListener listener, int totalTime) throws ThetaIOException, ThetaException {

        StatusResponseBody body = getStatus(id);
        String stateOfTakePictureResult = body.getState();
        // 録画時間の3%ごと（最短1秒）に状態を確認する
        int interval = totalTime * 3 / 100;
        // The interval is integer seconds. For example, 300 s of video gives 300*3/100 = 9 s
        // between polls. Anything under 34 s gives 0 and is raised to 1, so short clips are polled
        // every second.
        interval = interval < 1 ? 1 : interval;
        switch (stateOfTakePictureResult) {
            case "inProgress":
                while ("inProgress".equals(stateOfTakePictureResult)) {
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(interval));
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new ThetaIOException(ex.getMessage());
                    }
                    // Progress is read from the body of the previous poll, before it is refreshed,
                    // so each reported value lags one interval behind the camera. A poll whose
                    // completion is null reports nothing for that round.
                    Float progress = body.getProgress().getCompletion();
                    if (progress != null) {
                        listener.onConvert(progress);
                    }
                    // Exactly one ThetaIOException is retried, after a 5 s pause. A second failure
                    // in a row propagates out of the loop. A ThetaException is never retried.
                    try {
                        body = getStatus(id);
                    } catch (ThetaIOException e) {
                        Log.d(TAG, "convertingMonitor: ThetaIOException", e);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            throw new ThetaIOException(ex.getMessage());
                        }
                        body = getStatus(id);
                    }
                    stateOfTakePictureResult = body.getState();
                }
                // Once the loop ends, any state other than "error" is handled as finished. The
                // listener then gets 1 and the URL comes from the results.
                if (COMMANDS_EXECUTE_RESPONSE_STATE_ERROR.equals(stateOfTakePictureResult)) {
                    // A cancelled conversion (error code "canceledConversion") is reported as
                    // 1019. Every other error becomes 1013. Both carry the camera's error list.
                    if (body.getError().getCode().equals("canceledConversion")) {
                        throw new ThetaException(1019, body.getError().getMessage(), getCameraErrors(context));
                    }
                    throw new ThetaException(1013, body.getError().getMessage(), getCameraErrors(context));
                }
                listener.onConvert(1f);
                return body.getResults().getFileUrl();
            case "done":
                listener.onConvert(1f);
                return body.getResults().getFileUrl();
            // This is reached only when the first status is neither "inProgress" nor "done".
            default:
                // Error throw exception
                throw new ThetaException(1013, body.getError().getMessage(), getCameraErrors(context));
        }
    }

    /**
     * 動画ファイルの変換 cancel event<br>
     *
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     * @throws ThetaException   St system error occurs.
     */
    public void cancelConvert() throws ThetaException, ThetaIOException {
        if (ConnectOscApiStatus.OSC2_CONNECTED == getConnectionStatus()) {
            CommandsRequestBody body = new CommandsRequestBody(CAMERA_CANCEL_VIDEO_CONVERT, new Parameters());
            post(context, COMMANDS_EXECUTE, body, CommandsResponseBody.class);
        }
    }

    /**
     * 撮影画像のBLE取得<br>
     *
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void getCapturedPicture() throws ThetaIOException, ThetaException {
        // This acts only over BLE while Wi-Fi is unconnected; otherwise it is silent.
        if (ConnectOscApiStatus.UNCONNECTED == connectStatus) {
            if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
                BleConnector.getCapturedPictures();
            }
        }
    }

    /**
     * 状態更新の確認<br>
     *
     * @param handler StateUpdateListener
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void checkForUpdates(StateUpdateListener handler) throws ThetaException, ThetaIOException {

        if (ConnectOscApiStatus.UNCONNECTED != getConnectionStatus()) {
            // Over Wi-Fi, StateUpdateChecker polls the camera. Over BLE, the listener is handed to
            // BleConnector. With neither connected the call does nothing and does not throw.
            StateUpdateChecker.start(context, null, handler);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.setStateUpdateListener(handler);
        }
    }

    /**
     * checkForUpdates<br>
     *
     * @param cameraState 現在のカメラ状態
     * @param handler     StateUpdateListener
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void checkForUpdates(CameraState cameraState, StateUpdateListener handler) throws ThetaException, ThetaIOException {

        if (ConnectOscApiStatus.UNCONNECTED != getConnectionStatus()) {
            StateUpdateChecker.start(context, cameraState, handler);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.setStateUpdateListener(handler);
        }
    }

    /**
     * checkForUpdates<br>
     *
     * @param optionName  CheckOptionName
     * @param cameraState 現在のカメラ状態
     * @param handler     StateUpdateListener
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public void checkForUpdates(OptionNames optionName, CameraState cameraState, StateUpdateListener handler) throws ThetaException, ThetaIOException {
        if (ConnectOscApiStatus.UNCONNECTED != getConnectionStatus()) {
            StateUpdateChecker.start(context, optionName, cameraState, handler);
        } else if (BleConnectStatus.CONNECTED == BleConnector.getBleConnectStatus()) {
            BleConnector.setStateUpdateListener(handler);
        }
    }

    /**
     * 状態更新の確認の停止<br>
     */
    public static void stopCheckingForUpdates() {
        // This stops only StateUpdateChecker. A listener given to BleConnector is left in place.
        StateUpdateChecker.stop();
    }


    public void writeFile(File updateFile, String mode, FirmProgressListener listener, FirmWareCancel handler) throws ThetaException, ThetaIOException {
        // The upload goes to the stored ipAddress regardless of connectStatus.
        connector.request(context, WRITE_FILE, updateFile, mode, listener, ipAddress, handler);
    }

    /**
     * set timeout
     * @param timeout
     * + millisecond
     */
    public void setTimeout(int timeout) {
        // Only values above 10000 ms are accepted; smaller ones are ignored without notice. The
        // timeout is a static field on ThetaConnector, so it applies to every request until
        // setDefaultTimeout puts back 10000.
        if (timeout > 10000) {
            ThetaConnector.timeout = timeout;
        }
    }

    /**
     * set default timeout
     */
    public void setDefaultTimeout() {
        ThetaConnector.timeout = 10000;
    }

    /**
     * get timeout
     * @return
     * + millisecond
     */
    public int getTimeout() {
        return ThetaConnector.timeout;
    }

    /**
     * CloseSession
     * <br>
     */
    public void closeSession() {
        try {
            if (ConnectOscApiStatus.OSC1_CONNECTED == connectStatus) {
                Parameters parameters = new Parameters();
                parameters.setSessionId(sessionId);
                CommandsRequestBody body = new CommandsRequestBody(CAMERA_CLOSE_SESSION, parameters);
                post(context, COMMANDS_EXECUTE, body);
            }
        } catch (ThetaIOException | ThetaException ex) {
            Log.d(TAG, "closeSession", ex);
        } finally {
            connectStatus = ConnectOscApiStatus.UNCONNECTED;
            // The session id is always cleared. Cached info survives while BLE is connected, so a
            // later startConnection on the BLE path can return without querying the camera.
            sessionId = null;
            if (BleConnectStatus.UNCONNECTED == BleConnector.getBleConnectStatus()) {
                info = null;
            }
        }
    }


    /**
     * getStatus<br>
     *
     * @param id コマンドID
     * @return コマンドの状態のオブジェクト
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    public StatusResponseBody getStatus(String id) throws ThetaException, ThetaIOException {
        StatusRequestBody body = new StatusRequestBody(id);
        return post(context, COMMANDS_STATUS, body, StatusResponseBody.class);
    }


    //*************************************************************************************************************
    //
    // Theta API request
    //
    //*************************************************************************************************************

    private static <T> T get(Context context, String api, Class<T> clazz) throws ThetaException, ThetaIOException {
        T body;
        try {
            body = connector.httpRequest(context, "GET", api, null, clazz);
        } catch (ThetaException ex) {
            // For 1006 the exception is rebuilt with the camera's current error list. Other
            // statuses and all ThetaIOExceptions pass through untouched.
            if (1006 == ex.getStatus()) {
                throw new ThetaException(ex.getStatus(), ex.getMessage(), getCameraErrors(ThetaController.context));
            }
            throw ex;
        } catch (ThetaIOException ex) {
            throw ex;
        }
        return body;
    }


    private static void get(Context context, String api, CommandsRequestBody params, DataReceivingListener handler, String saveId) throws ThetaException, ThetaIOException {
        try {
            connector.httpRequest(context, "GET", api, params, handler, saveId);
        } catch (ThetaException ex) {
            if (1006 == ex.getStatus()) {
                throw new ThetaException(ex.getStatus(), ex.getMessage(), getCameraErrors(ThetaController.context));
            }
            throw ex;
        } catch (ThetaIOException ex) {
            throw ex;
        }
    }

    private static byte[] get(Context context, String api, CommandsRequestBody params) throws ThetaException, ThetaIOException {
        byte[] data;
        try {
            data = connector.httpRequest(context, "GET", api, params);
        } catch (ThetaException ex) {
            if (1006 == ex.getStatus()) {
                throw new ThetaException(ex.getStatus(), ex.getMessage(), getCameraErrors(ThetaController.context));
            }
            throw ex;
        } catch (ThetaIOException ex) {
            throw ex;
        }
        return data;
    }

    public static <T> T post(Context context, String api, RequestBody params, Class<T> clazz) throws ThetaException, ThetaIOException {
        T body;
        try {
            body = connector.httpRequest(context, "POST", api, params, clazz);
        } catch (ThetaException ex) {
            // Only POST adds the camera error list for 1007 and 1016 as well as 1006. Fetching
            // that list is itself a POST to /osc/state, so it can throw in place of the original
            // error.
            if (1006 == ex.getStatus() || 1007 == ex.getStatus() || 1016 == ex.getStatus()) {
                throw new ThetaException(ex.getStatus(), ex.getMessage(), getCameraErrors(ThetaController.context));
            }
            throw ex;
        } catch (ThetaIOException ex) {
            throw ex;
        }
        return body;
    }

    private static void post(Context context, String api, CommandsRequestBody params, DataReceivingListener handler, String saveId) throws ThetaException, ThetaIOException {
        try {
            connector.httpRequest(context, "POST", api, params, handler, saveId);
        } catch (ThetaException ex) {
            if (1006 == ex.getStatus()) {
                throw new ThetaException(ex.getStatus(), ex.getMessage(), getCameraErrors(ThetaController.context));
            }
            throw ex;
        } catch (ThetaIOException ex) {
            throw ex;
        }
    }

    private static byte[] post(Context context, String api, CommandsRequestBody params) throws ThetaException, ThetaIOException {
        byte[] data;
        try {
            data = connector.httpRequest(context, "POST", api, params);
        } catch (ThetaException ex) {
            if (1006 == ex.getStatus()) {
                throw new ThetaException(ex.getStatus(), ex.getMessage(), getCameraErrors(ThetaController.context));
            }
            throw ex;
        } catch (ThetaIOException ex) {
            throw ex;
        }
        return data;
    }

    /**
     * エラー情報を取得する<br>
     *
     * @param context context
     * @return エラー情報 一覧
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    private static String[] getCameraErrors(Context context) throws ThetaException, ThetaIOException {

        // The error list is taken from /osc/state, so it reflects the camera's state now rather
        // than at the time the failing request was made.
        StateResponseBody srb = post(context, OSC_STATE, null, StateResponseBody.class);
        return srb.getState().getCameraError();
    }

    /**
     * 撮影時のエラー確認<br>
     * 撮影エラーに該当するカメラエラーがあれば例外を投げる<br>
     *
     * @param context
     * @param body
     * @return コマンドID
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    private static String checkErrorOnShooting(Context context, CaptureResponseBody body) throws ThetaException, ThetaIOException {
        // An exception is thrown only when the state is "error" and at least one camera error is
        // in SHOOTING_ERROR_LIST. An error state with no listed match, or with a null error list,
        // still returns the command id.
        if (body.getState().equals(COMMANDS_EXECUTE_RESPONSE_STATE_ERROR)) {
            String[] errors = getCameraErrors(context);
            if (errors != null) {
                for (String errorCode : errors) {
                    for (String error : ThetaException.SHOOTING_ERROR_LIST) {
                        if (error.equals(errorCode)) {
                            throw new ThetaException(1006, body.getName() + "(" + body.getId() + "):" + body.getState(), errors);
                        }
                    }
                }
            }
        }
        return body.getId();
    }

    /**
     * THETAとタブレット参考端末の時間差判定
     *
     * @return boolean true:1分以内　false:1分以上
     * @throws ThetaException   St system error occurs.
     * @throws ThetaIOException On Theta-specified error condition occurs,
     *                          or on Theta access failure.
     */
    private static boolean DiffWithinOneMinute() throws ThetaException, ThetaIOException {
        // Camera time minus phone time, in whole seconds truncated toward zero. For example, 59.9
        // s gives 59, which is within; 60.5 s gives 60, which is not; 90 s behind gives -90, which
        // is not. A camera that returns no dateTimeZone counts as outside, so the clock gets
        // written.
        boolean withinOneMinute = false;
        Options options = instance.getOptions(new OptionNames().dateTimeZone());
        if (null != options.getDateTimeZone()) {
            long cameraDate = options.getDateTimeZone().getTime();
            Date date = new Date();
            long nowDate = date.getTime();
            long diffDate = (cameraDate - nowDate) / 1000;
            if (-60 < diffDate && diffDate < 60) {
                withinOneMinute = true;
            }
        }
        return withinOneMinute;
    }

    /**
     * The access point commands do not check connectStatus or add a session id.
     */
    public ListAccessPointResponseBody listAccessPoints() throws ThetaException, ThetaIOException {

        CommandsRequestBody body = new CommandsRequestBody(CAMERA_LIST_ACCCESS_POINT, new SetAccessPointParameter());
        return post(context, COMMANDS_EXECUTE, body, ListAccessPointResponseBody.class);
    }

    public void setAccessPoint(AccessPoint accessPoint) throws ThetaException, ThetaIOException {
        SetAccessPointParameter setAccessPointParameter = new SetAccessPointParameter();
        setAccessPointParameter.setSsid(accessPoint.getSsid());
        setAccessPointParameter.setSsidStealth(accessPoint.getSsidStealth());
        setAccessPointParameter.setSecurity(accessPoint.getSecurity());
        setAccessPointParameter.setPassword(accessPoint.getPassword());
        setAccessPointParameter.setConnectionPriority(accessPoint.getConnectionPriority());
        setAccessPointParameter.setIpAddressAllocation(accessPoint.getIpAddressAllocation());
        setAccessPointParameter.setIpAddress(accessPoint.getIpAddress());
        setAccessPointParameter.setSubnetMask(accessPoint.getSubnetMask());
        setAccessPointParameter.setDefaultGateway(accessPoint.getDefaultGateway());

        CommandsRequestBody body = new CommandsRequestBody(CAMERA_SET_ACCCESS_POINT, setAccessPointParameter);
        post(context, COMMANDS_EXECUTE, body);
    }

    public void deleteAccessPoint(String ssid) throws ThetaException, ThetaIOException {
        DeleteAccessPointParameter deleteAccessPointParameter = new DeleteAccessPointParameter();
        deleteAccessPointParameter.setSsid(ssid);

        CommandsRequestBody body = new CommandsRequestBody(CAMERA_DELETE_ACCCESS_POINT, deleteAccessPointParameter);
        post(context, COMMANDS_EXECUTE, body);
    }
}
