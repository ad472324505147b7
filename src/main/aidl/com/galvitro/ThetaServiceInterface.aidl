package com.galvitro;

import com.galvitro.ThetaBleStateCallback;
import com.galvitro.ThetaMovieStateCallback;
import com.galvitro.ThetaServiceCallback;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.http.entity.AutoBracket;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.ConnectOscApiStatus;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;

/**
 * The binder of service/ThetaService, which ThetaApplication binds and hands to the screens:
 * connection to the camera over Wi-Fi and BLE, live preview, shooting, postview transfer and the
 * shooting and movie settings.
 */
interface ThetaServiceInterface {
    void registerThetaServiceCallback(ThetaServiceCallback cb);
    void registerThetaMovieStateCallback(ThetaMovieStateCallback cb);
    void registerThetaBleStateCallback(ThetaBleStateCallback cb);
    void unregisterThetaServiceCallback(ThetaServiceCallback cb);
    void unregisterThetaMovieStateCallback(ThetaMovieStateCallback cb);
    void unregisterThetaBleStateCallback(ThetaBleStateCallback cb);
    void startPreview();
    void stopPreview();
    ConnectOscApiStatus ConnectionStatusToThetaByWifi();
    BleConnectStatus ConnectionStatusToThetaByBle();
    String checkConnectionState();
    boolean checkPhoneBluetoothPower();
    boolean startThetaConnection();
    void closeThetaConnection();
    void changeColorTemperatureMode(boolean isSelectedColorTemperature, String currentWhiteBalance);
    void updateMovieEvSetting(double newEv);
    void updateMovieWbSetting(String whiteBalance);
    void updateMovieColorTemperature(int colorTemperature);
    void changeMovieColorTemperatureMode(boolean isSelectedColorTemperature, String currentWhiteBalance);
    void updateMovieSize(int width, int height);
    void updateMovieCodec(String codec);
    Options getMovieOptions();
    AutoBracket getAutoBracketOptions();
    Options getOptions(in OptionNames names);
    Options getShootingOptions();
    CameraState getCameraState();
    void startCheckForUpdate(in OptionNames names);
    void stopCheckForUpdate();
    boolean canSetFilterOptionHDR();
    boolean canDoSelfTimer();
    boolean canDoComposite();
    boolean canSetColorTemperatureImage();
    boolean canSetColorTemperatureMovie();
    boolean canDoMySetting();
    boolean canDoBracket();
    void callScreenMode();
    void takePicture();
    void stopSelfTimer();
    void cancelTransfer(String imageNo);
    void getImagePostView(String uri, boolean delete);
    boolean changePhoto();
    boolean changeMovie();
    String getCaptureStatus();
    void callbackBatteryState();
    int getShutterVolume();
    FileFormat getFileFormat();
    State getBatteryState();
    void wifiConnectMonitor(boolean isConnected);
    boolean connectBle(String address, String uuid);
    boolean connectViaBle();
    boolean cameraPowerOn();
    int getCameraPower();
    void getCapturedPicture();
}
