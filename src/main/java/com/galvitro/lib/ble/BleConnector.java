/*
 * Runs one static Bluetooth LE client for a camera. startScan finds the device whose advertised
 * name equals the given serial number and connects to it. It then turns on notifications for the
 * known characteristics, requests a larger MTU, and authenticates by writing the application UUID.
 * All state lives in static fields, so only one connection exists at a time. The request methods
 * share one order: BleSendInit claims the shared bleDataSendStatus slot, characteristicSetValue or
 * characteristicGetValue issues the GATT call, BleSendWait polls until a GATT callback records
 * SUCCESS or FAILURE, and the method checks the outcome and sets the slot back to IDLE.
 * Notifications are decoded into battery, recording-time, capture and error state and passed on to
 * the registered listeners.
 */
package com.galvitro.lib.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galvitro.lib.ThetaException;
import com.galvitro.lib.ThetaIOException;
import com.galvitro.lib.ble.entity.BleBody;
import com.galvitro.lib.ble.entity.BleConnectStatus;
import com.galvitro.lib.ble.entity.BleService;
import com.galvitro.lib.ble.entity.Characteristic;
import com.galvitro.lib.ble.entity.Descriptor;
import com.galvitro.lib.ble.entity.ErrorTable;
import com.galvitro.lib.ble.entity.ExecuteTable;
import com.galvitro.lib.ble.entity.OptionsTable;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.event.BleStateUpdateListener;
import com.galvitro.lib.event.ShootingStateListener;
import com.galvitro.lib.event.StateUpdateListener;
import com.galvitro.lib.http.entity.Applications;
import com.galvitro.lib.http.entity.CameraState;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.StateResponseBody;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Class to use BLE.
 */

public class BleConnector {

    private static final String TAG = "ThetaBLEConnector";

    /**
     * Delay in milliseconds (30 s) before the TimerTask in startScan gives up on a connection that
     * has not reached CONNECTED. onScanResult cancels it as soon as a matching device is seen.
     */
    private static final long SCAN_TIMEOUT = 30000;

    /**
     * Kept statically so startConnection can pass it to connectGatt later, from inside the scan
     * callback, long after startScan's caller supplied it.
     */
    private static Context context = null;
    /**
     * A null manager means initBluetooth has not run yet; startScan and checkPhoneBluetoothPower
     * both test it before touching the adapter.
     */
    private static BluetoothManager manager;
    private static BluetoothAdapter adapter;
    /**
     * Fetched lazily by lolipopStartScan or lolipopStopScan on first use, then reused for every
     * later scan.
     */
    private static BluetoothLeScanner scanner;

    /**
     * Compared with each scan result's advertised device name in onScanResult; only an exact,
     * non-null match starts a connection.
     */
    private static String deviceID;
    /**
     * Written as bytes to the authentication characteristic in onMtuChanged, the last step of the
     * connection chain.
     */
    private static String appUUID;
    private static boolean wakeConnectDevice;
    private static BleStateUpdateListener bleStateUpdateListener;
    /**
     * Moves from UNCONNECTED to SCANNING in startScan, to CONNECTED only when the authentication
     * write succeeds, and back to UNCONNECTED through disconnect or the scan timer.
     */
    private static BleConnectStatus bleConnectStatus = BleConnectStatus.UNCONNECTED;
    /**
     * The single request slot shared by callers and GATT callbacks. It is volatile because the
     * callbacks write it on their own thread while BleSendInit and BleSendWait poll it from the
     * caller's thread with sleeps.
     */
    public static volatile BleDataSendStatus bleDataSendStatus = BleDataSendStatus.IDLE;
    private static StateUpdateListener updateListener;
    private static ShootingStateListener shootingStateListener;

    /**
     * Rebuilt by lolipopInitCallbacks at each startScan; stopScan identifies the scan by this
     * callback instance.
     */
    private static ScanCallback lollipopScanCallback;
    private static BluetoothAdapter.LeScanCallback scanCallback;

    private static ArrayList<BluetoothDevice> deviceList  =  new ArrayList<>();
    private static ArrayList<BluetoothDevice> scanDevicesList;

    /** Scanning timeout timer */
    private static Timer timer = null;

    /**
     * The first scan result whose name matched deviceID; startConnection opens GATT to it.
     */
    private static BluetoothDevice connectDevice;
    private static BluetoothDevice conpareDevice;
    /**
     * Set to the GATT object once services are discovered successfully; cleared at the start of
     * each scan.
     */
    private static BluetoothGatt discoveredGatt;
    /**
     * The live GATT connection. When it is null, characteristicSetValue and characteristicGetValue
     * do nothing, and disconnect closes it and sets it to null.
     */
    private static BluetoothGatt bluetoothGatt;

    /**
     * Never null. Each COMMANDS_OPTIONS read passes it to BleConverter.bleBodyToOptions and keeps
     * what comes back. getOptions returns it, and notifications build CameraState from it.
     */
    private static Options readOptions = new Options();
    /**
     * Lock shared by the GATT callbacks and the request methods. It orders the SUCCESS/FAILURE
     * writes from callbacks against the WAIT write after a request is issued.
     */
    private static Object dataSendStatusObj = new Object();
    /** CCC descriptors still to write; the GATT client takes one request at a time. */
    private static final ArrayDeque<BluetoothGattDescriptor> pendingDescriptors = new ArrayDeque<>();

    /**
     * Guards against duplicate scan results: only the result seen while it is 0 starts a
     * connection. lolipopStartScan resets it so a rescan can connect again.
     */
    private static int connectionStart = 0;
    /**
     * Holds the last SINGLE_VALUE read as a sign-extended byte. getCameraPower and
     * listApplications return it, and getCapturedPictures reports it.
     */
    private static Integer readValue;

    /**
     * Starts at BLE_CAMERA_ERROR and is replaced by each COMMAND_ERROR_DESCRIPTION notification.
     * Every later FAILURE reports the most recent value, even one notified for an earlier request.
     */
    private static Integer commandErrorValue = ErrorTable.CommandError.BLE_CAMERA_ERROR.getValue();
    /**
     * Replaced by CAMERA_ERROR reads and notifications, and attached to each ThetaException thrown
     * on a FAILURE.
     */
    private static List<ErrorTable.CameraError> cameraErrorList;
    private static InfoResponseBody infoBody;
    /**
     * Replaced with a fresh body by each getState. Notifications also read it for battery status
     * and to build CameraState.
     */
    private static StateResponseBody stateBody;
    /**
     * Rebuilt at the start of every notification, so capture status and mode written into it last
     * only for that one notification's listener call.
     */
    private static CameraState state;
    /**
     * The Applications object being filled for the current index in getApplicationsList;
     * APPLICATIONS reads hand it to the converter.
     */
    private static Applications applications;

    /**
     * The last battery status and level seen. Battery listeners fire only once both are non-null.
     */
    private static StateTable.BatteryState currentBatteryStatus;
    private static StateTable.BatteryLevel currentBatteryLevel;

    /**
     * True while the last continuous-shooting notification was BRACKET or INTERVAL. It changes how
     * TAKE_PICTURE notifications are reported.
     */
    private static boolean getCapturedPicture = false;


    // Constants for BLE Connection
    private static final int BLE_SENDING_WAIT = 50;
    /**
     * Limit on the 50 ms polling loops. The check runs after the sleep and uses "greater than", so
     * a loop gives up after 601 sleeps, about 30.05 s.
     */
    private static final int BLE_SENDING_TIMEOUT_COUNT = 600;
    /**
     * The descriptor that receives ENABLE_NOTIFICATION_VALUE in onServicesDiscovered: the standard
     * Bluetooth Client Characteristic Configuration descriptor.
     */
    private static final String CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The type BleDataSendStatus (Status of BLE transmission)
     */
    public enum BleDataSendStatus {
        /**
         * BleSendInit sets SEND and the request methods set WAIT after issuing a GATT call. GATT
         * callbacks set SUCCESS or FAILURE, the polling loops set TIMEOUT, and the request methods
         * or disconnect set IDLE again.
         */
        IDLE, SEND, WAIT, SUCCESS, FAILURE, TIMEOUT
    }

    /**
     * Initialize the BluetoothManager and the BluetoothAdapter
     *
     * @param context Context
     */
    public static void initBluetooth(Context context) {
        BleConnector.context = context;
        // Overwrites any earlier manager and adapter, so calling it again rebinds to the new
        // context's Bluetooth service.
        manager = (BluetoothManager) BleConnector.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null on a device without Bluetooth; checkPhoneBluetoothPower tests
        // for that case.
        adapter = manager.getAdapter();
    }

    /**
     * Register callback for receiving state update from BLE connection.
     *
     * @param listener StateUpdateListener
     */
    public static void setStateUpdateListener(StateUpdateListener listener) {
        // Replaces any earlier listener. Passing null silences battery, recorded-time, capture,
        // self-timer and captured-picture callbacks, because each call site checks for null first.
        updateListener = listener;
    }

    /**
     * Register callback for receiving BLE connection state.
     *
     * @param listener BleStateUpdateListener
     */
    public static void setBleStateUpdateListener(BleStateUpdateListener listener) {
        // onConnect fires after authentication succeeds and onDisconnect from disconnect outside
        // scanning; both call sites check for null.
        bleStateUpdateListener = listener;
    }

    /**
     * Register callback for receiving shooting state.
     *
     * @param listener ShootingStateListener
     */
    public static void setShootingStateListener(ShootingStateListener listener) {
        // Used only for getCapturedPictures after a bracket or interval shot returns to IDLE.
        shootingStateListener = listener;
    }

    /**
     * Connecting to Bluetooth Devices
     *
     * @param context
     * @param serialNumber Name of the camera device to connect to.
     * @param uuid Unique key of the application, sent to the camera for authentication.
     * @throws ThetaIOException
     */
    public static boolean startScan(Context context, String serialNumber, String uuid) throws ThetaIOException {

        // Initializes on first use with the caller's context, so startScan works even if
        // initBluetooth was never called.
        if (manager == null) {
            initBluetooth(context);
        }

        wakeConnectDevice = true;
        deviceID = serialNumber;
        appUUID = uuid;

        // Starts only from a fully idle state. A scan or connection already running, or a request
        // still holding the slot, makes this return false without changing anything.
        if (bleConnectStatus == BleConnectStatus.UNCONNECTED &&
                bleDataSendStatus == BleDataSendStatus.IDLE) {

            // A fresh callback per scan, bound to the deviceID set just above.
            lolipopInitCallbacks();

            // Cancels any timer left from an earlier scan so two timeouts never run at once.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            // After 30 s without CONNECTED, stops the scan and sets FAILURE, which ends
            // BleSendWait in the loop below. stopScan throws IllegalStateException when the
            // adapter is off; that is ignored so both statuses are still reset.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (bleConnectStatus != BleConnectStatus.CONNECTED) {
                        try {
                            lolipopStopScan();
                        } catch (IllegalStateException e) {
                        }
                        setBleDataSendStatus(BleDataSendStatus.FAILURE);
                        setBleConnectStatus(BleConnectStatus.UNCONNECTED);
                    }
                    if (timer != null) {
                        // Cancelling from inside its own task ends the timer's thread once this
                        // run returns; the field keeps the object until the next startScan or a
                        // scan result replaces it.
                        timer.cancel();
                    }
                }
            }, SCAN_TIMEOUT);

            // SCANNING also changes disconnect's behaviour: a dropped link during setup restarts
            // the scan instead of reporting a disconnect.
            setBleConnectStatus(BleConnectStatus.SCANNING);

            // Up to six attempts (retry 0 through 5). Only a polling timeout leads to another
            // attempt.
            for (int retry = 0; retry <= 5; retry++) {
                // Since entry required IDLE, this normally sets SEND at once. With true it returns
                // with TIMEOUT instead of throwing if the slot stays busy for about 30 s.
                BleSendInit(true);
                if (bleDataSendStatus == BleDataSendStatus.TIMEOUT) {
                    Log.w(TAG, "startScan : scan timeout.");
                    setBleDataSendStatus(BleDataSendStatus.IDLE);
                    continue;
                }

                try {
                    // Stopping first means a scan still registered with this callback is ended
                    // before a new one begins.
                    lolipopStopScan();
                    lolipopStartScan();
                } catch (IllegalStateException e) {
                    // An adapter that cannot scan ends startScan with a ThetaIOException instead
                    // of retrying.
                    throw new ThetaIOException("Bluetooth Scan error.", e);
                }

                // Waits while the slot is SEND or WAIT. It ends when the authentication write
                // reports SUCCESS or FAILURE, when the timer or a failed connection start sets
                // FAILURE, or after about 30 s of polling.
                BleSendWait(true);
                // A polling timeout frees the slot and loops again. The scan keeps running
                // meanwhile and is restarted by the next attempt.
                if (bleDataSendStatus == BleDataSendStatus.TIMEOUT) {
                    Log.w(TAG, "startScan : scan timeout.");
                    setBleDataSendStatus(BleDataSendStatus.IDLE);
                } else {
                    // Any non-timeout outcome ends the loop, including FAILURE. For example, a
                    // FAILURE from the 30 s timer breaks out, the connect status is UNCONNECTED,
                    // and the method returns false.
                    setBleDataSendStatus(BleDataSendStatus.IDLE);
                    break;
                }
            }

            // Success is judged by the connection status, which only a successful authentication
            // write sets. A SUCCESS from some other callback does not count.
            if (bleConnectStatus == BleConnectStatus.CONNECTED) {
                return true;
            } else {
                Log.w(TAG, "startScan : connection failed.");
                setBleConnectStatus(BleConnectStatus.UNCONNECTED);
                try {
                    lolipopStopScan();
                } catch (IllegalStateException e) {
                }
                // Closes a half-opened GATT connection from an attempt that never authenticated.
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                return false;
            }
        } else {
            Log.w(TAG, "startScan : could not be started.");
            return false;
        }
    }

    /**
     * Start BLE device scan
     * for Lolipop and later
     *
     * @throws IllegalStateException
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void lolipopStartScan() throws IllegalStateException {
        // Resets per-scan state so the next matching result can start a fresh connection.
        discoveredGatt = null;
        connectDevice = null;
        conpareDevice = null;
        scanDevicesList = new ArrayList<>();
        connectionStart = 0;

        if (scanner==null) {
            scanner = adapter.getBluetoothLeScanner();
        }
        // Results arrive in lollipopScanCallback; this call only starts the scan.
        scanner.startScan(lollipopScanCallback);
    }

    /**
     * Stop BLE device Scan
     * for Lolipop and later
     *
     * @throws IllegalStateException
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void lolipopStopScan() throws IllegalStateException {
        if (scanner==null) {
            scanner = adapter.getBluetoothLeScanner();
        }
        // stopScan finds the running scan by the callback instance, so the field must still hold
        // the callback that started it.
        scanner.stopScan(lollipopScanCallback);
    }

    /**
     * Initialize the callback
     * for Lolipop and later
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void lolipopInitCallbacks() {
        lollipopScanCallback = new ScanCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Devices with no advertised name are skipped; the match is exact and
                // case-sensitive.
                if (result.getDevice().getName()!=null && result.getDevice().getName().equals(deviceID) ) {
                    // Holding the lock makes the check and increment of connectionStart a single
                    // step. A second advertisement from the same camera finds it at 1 and starts
                    // nothing.
                    synchronized(dataSendStatusObj) {
                        if (connectionStart == 0) {
                            connectDevice = result.getDevice();
                            connectionStart++;

                            try {
                                // Scanning stops before connecting, and the 30 s timer is
                                // cancelled. From here on, BleSendWait's own polling limit bounds
                                // the wait in startScan.
                                lolipopStopScan();
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }
                                // Returns at once; the connection continues in
                                // bluetoothGattCallback through onConnectionStateChange.
                                startConnection();

                            } catch (IllegalStateException e){
                                // If stopScan throws, the connection is not started and FAILURE
                                // ends startScan's wait.
                                setBleDataSendStatus(BleDataSendStatus.FAILURE);
                                setBleConnectStatus(BleConnectStatus.UNCONNECTED);
                            }
                        }
                        dataSendStatusObj.notify();
                    }
                }

            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are not matched against deviceID; only onScanResult can start a
                // connection.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int intErrorCode) {
                // A failed scan changes no status, so startScan's wait then ends through the 30 s
                // timer.
                super.onScanFailed(intErrorCode);
            }

        };
    }

    /**
     * Disconnect from the target Bluetooth device
     */
    public static void disconnect(){
        // Closing releases the GATT client. Setting the field to null makes later characteristic
        // calls do nothing.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // While still SCANNING, the drop is treated as a setup failure: the scan restarts so
        // startScan's pending wait can still connect, and no listener is told.
        if (getBleConnectStatus() == BleConnectStatus.SCANNING) {
            try {
                lolipopStartScan();
            } catch (IllegalStateException e){
                setBleConnectStatus(BleConnectStatus.UNCONNECTED);
                setBleDataSendStatus(BleDataSendStatus.IDLE);
            }
        } else {
            // After setup, the listener hears about the disconnect and both statuses return to
            // idle. A request stuck in BleSendWait then sees IDLE, leaves the loop, and throws
            // "BLE disconnected.".
            if (bleStateUpdateListener != null) {
                bleStateUpdateListener.onDisconnect();
            }
            setBleConnectStatus(BleConnectStatus.UNCONNECTED);
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }



    private static void startConnection() {
        // Closing any earlier GATT client first keeps only one connection open.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // autoConnect is false, so this makes a direct connection attempt; progress is reported to
        // bluetoothGattCallback.
        bluetoothGatt = connectDevice.connectGatt(context, false, bluetoothGattCallback);
    }

    /**
     * Writes queued descriptors one at a time. The first write the stack accepts ends this call,
     * and onDescriptorWrite calls it again for the next. A rejected write is dropped and the next
     * one is tried. With three queued and the second rejected: write 1, then on callback skip 2
     * and write 3, then on callback the queue is empty and the MTU is requested.
     */
    private static void writeNextDescriptorOrRequestMtu(BluetoothGatt gatt) {
        while (true) {
            BluetoothGattDescriptor next;
            // The queue is filled in onServicesDiscovered and drained here from successive
            // callbacks, so access is locked.
            synchronized (pendingDescriptors) {
                next = pendingDescriptors.poll();
            }
            if (next == null) {
                break;
            }
            if (gatt.writeDescriptor(next)) {
                return;
            }
        }
        // requestMtu exists from Lollipop on, and its onMtuChanged callback triggers
        // authentication. Without it setup cannot finish, so older versions disconnect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt.requestMtu(512);
        } else {
            disconnect();
        }
    }


    private static final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange : " + status + " -> " + newState);
            // Keeps the GATT object the callback reports and starts service discovery; results
            // arrive in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any drop goes through disconnect, which either restarts the scan during setup or
                // reports the disconnect.
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered received : " + status);

            // A failed discovery ends the attempt through disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                discoveredGatt = gatt;
                List<BluetoothGattService> GattServices = discoveredGatt.getServices();

                if (GattServices == null) {
                    disconnect();
                } else {
                    synchronized (pendingDescriptors) {
                        // Clears descriptors left from an earlier connection so they are not
                        // written to this one.
                        pendingDescriptors.clear();
                    }
                    for (BluetoothGattService GattService : GattServices) {
                        // Services whose UUID BleService does not recognise are skipped with all
                        // their characteristics.
                        BleService bService = com.galvitro.lib.ble.entity.BleService.getService(GattService.getUuid().toString());
                        if (bService == null) {
                            continue;
                        }
                        List<BluetoothGattCharacteristic> GattCharacteristic  = GattService.getCharacteristics();
                        for (BluetoothGattCharacteristic chara : GattCharacteristic ) {

                            Characteristic bChara = Characteristic.getChara(chara.getUuid().toString());

                            // Local notification delivery is turned on first. The peer only starts
                            // sending once the configuration descriptor written below says so.
                            if (bChara != null && Descriptor.hasDescriptor(bChara)) {
                                discoveredGatt.setCharacteristicNotification(chara, true);
                                BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString(CHARACTERISTIC_CONFIG_UUID));
                                // A characteristic without the configuration descriptor gets only
                                // the local enable and queues nothing.
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    synchronized (pendingDescriptors) {
                                        pendingDescriptors.add(descriptor);
                                    }
                                    Log.d(TAG, "Notification登録 : " + bChara.name());
                                }
                            }
                        }
                    }

                    // Android's GATT client runs one request at a time, and onDescriptorWrite
                    // cannot arrive while this callback runs. The first descriptor is written
                    // here, each next one from onDescriptorWrite, and the MTU is requested after
                    // the last.
                    writeNextDescriptorOrRequestMtu(discoveredGatt);
                }
            } else {
                disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not checked, so a failed descriptor write still advances the
            // chain toward the MTU request.
            writeNextDescriptorOrRequestMtu(gatt);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            try {
                // Runs whatever MTU was granted, ignoring status. A thrown ThetaException is only
                // printed and the status is left alone, so startScan keeps waiting for another
                // outcome or its time limit.
                characteristicSetValue(Characteristic.AUTH_BLUETOOTH_DEVICE_CHARA_UUID, appUUID.getBytes());
            } catch (ThetaException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The lock orders this result against the WAIT set after readCharacteristic, and the
            // notify goes out after the status is written.
            synchronized(dataSendStatusObj) {
                String logStr = "■■ response ■■ CharacteristicUUID : " + Characteristic.getChara(characteristic.getUuid().toString()).name();

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logStr += ", status : SUCCESS, value : " + characteristic.getValue()[0];
                    Log.d(TAG, logStr);

                    byte[] value = characteristic.getValue();
                    Characteristic charaUUID = Characteristic.getChara(characteristic.getUuid().toString());

                    // Each read type sends the bytes to a different holder; the request method
                    // then returns that holder or a value taken from it.
                    switch (charaUUID.getReadType()) {
                        case INFO:
                            infoBody = BleConverter.bleBodyToInfo(infoBody, charaUUID, value);
                            break;
                        case STATE:
                            stateBody = BleConverter.bleBodyToState(stateBody, charaUUID, value);
                            break;
                        case COMMANDS_OPTIONS:
                            readOptions = BleConverter.bleBodyToOptions(readOptions, charaUUID, value);
                            break;
                        case CAMERA_ERROR:
                            // Replaces the whole list with the decoded errors.
                            cameraErrorList = BleConverter.bleBodyToCameraError(value);
                             break;
                        case APPLICATIONS:
                            // The return value is not kept, so results reach getApplicationsList
                            // only through changes made to the passed applications object.
                            BleConverter.bleBodyToApplications(applications, charaUUID, value);
                             break;
                        case SINGLE_VALUE:
                            // Only the first byte is used, sign-extended: 0x05 gives 5, 0xFE gives
                            // -2. Byte order has no effect on a single byte.
                            readValue = (int) ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).get();
                            break;
                        default:
                            break;
                    }
                    // Read types that fall to default still count as SUCCESS, even though nothing
                    // is stored.
                    setBleDataSendStatus(BleDataSendStatus.SUCCESS);
                } else {
                    logStr += ", status : FAILURE";
                    setBleDataSendStatus(BleDataSendStatus.FAILURE);
                    Log.d(TAG, logStr);
                }
                dataSendStatusObj.notify();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized(dataSendStatusObj) {
                String logStr = "□□ set response □□ CharacteristicUUID : " + Characteristic.getChara(characteristic.getUuid().toString()).name();

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logStr += ", status : SUCCESS";
                    // The connection status changes before the send status. startScan's wait ends
                    // on SUCCESS, so CONNECTED must already be set when it checks.
                    if (characteristic.getUuid().toString().equals(Characteristic.AUTH_BLUETOOTH_DEVICE_CHARA_UUID.getUuid())) {
                        setBleConnectStatus(BleConnectStatus.CONNECTED);
                    }
                    setBleDataSendStatus(BleDataSendStatus.SUCCESS);
                    byte[] value = characteristic.getValue();
                    logStr += ", value : " + value[0];
                } else {
                    logStr += ", status : FAILURE";
                    // Any write failure, including the authentication write, ends the current wait
                    // with FAILURE.
                    setBleDataSendStatus(BleDataSendStatus.FAILURE);
                }

                Log.d(TAG, logStr);
                dataSendStatusObj.notify();

                if (characteristic.getUuid().toString().equals(Characteristic.AUTH_BLUETOOTH_DEVICE_CHARA_UUID.getUuid())) {
                    if (bleConnectStatus == BleConnectStatus.CONNECTED) {
                        if (bleStateUpdateListener != null) {
                            // onConnect runs on a new thread so the listener can call blocking
                            // request methods, which wait for later GATT callbacks, without
                            // holding up this callback.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    bleStateUpdateListener.onConnect();
                                }
                            });
                            thread.start();
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            Characteristic charaUUID = Characteristic.getChara(characteristic.getUuid().toString());

            // Before any getState, the snapshot uses empty bodies, and the battery status stays
            // whatever a notification last set.
            if (stateBody != null) {
                // Runs on every notification once getState has filled stateBody, so the status
                // from the last getState replaces a status set by an earlier BATTERY_STATUS
                // notification.
                currentBatteryStatus = StateTable.BatteryState.nameOf(stateBody.getState().getBatteryState());
                state = new CameraState(stateBody, readOptions);
            } else {
                state = new CameraState(new StateResponseBody(), new Options());
            }

            switch (charaUUID) {
                // Power and a few other notifications are only logged; no state or listener
                // changes.
                case CAMERA_POWER_CHARA_UUID:
                    // CameraPower Status
                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + ", value : " + value[0]);
                    break;
                case BATTERY_LEVEL_CHARA_UUID:
                    // Battery Level
                    currentBatteryLevel = StateTable.BatteryLevel.valueOf(ByteBuffer.wrap(value).get());
                    // The battery level is reported only after a battery status has been seen. The
                    // battery state passed along is currentBatteryStatus, taken from stateBody once
                    // getState has run.
                    if (currentBatteryStatus != null) {
                        if (updateListener != null) {
                            // Level reports carry the last known status name and the level's id.
                            updateListener.onBatteryLevelChange(currentBatteryStatus.getName(), currentBatteryLevel.getId());
                        }
                    }
                    break;
                case BATTERY_STATUS_CHARA_UUID:
                    // Battery Status
                    currentBatteryStatus = StateTable.BatteryState.valueOf(ByteBuffer.wrap(value).get());
                    // Mirrors the level case: a status change is reported only once a level has
                    // been seen.
                    if (currentBatteryLevel != null) {
                        if (updateListener != null) {
                            updateListener.onBatteryStateChange(currentBatteryStatus.getName(), currentBatteryLevel.getId());
                        }
                    }
                    break;
                case COMMAND_ERROR_DESCRIPTION_CHARA_UUID:
                    // The signed first byte is kept for the next FAILURE exception, which reports
                    // it as ErrorTable.CommandError.
                    commandErrorValue = (int) ByteBuffer.wrap(value).get();
                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + " value : " + ErrorTable.CommandError.valueOf(commandErrorValue.intValue()));
                    break;
                case BOOT_EXTENDED_APPLICATION_CHARA_UUID:
                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + " value : " + value[0]);
                    break;
                case RECORDED_TIME_CHARA_UUID:
                    // Two bytes, little-endian and signed: bytes 0x2C 0x01 give 300, and the
                    // largest value reported is 32767.
                    short recordTime = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    if (updateListener != null) {
                        updateListener.onRecordedTimeChange(recordTime);
                    }
                    break;
                case CAMERA_ERROR_CHARA_UUID:
                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name());
                    // Notified errors replace the list that later FAILURE exceptions attach.
                    cameraErrorList = BleConverter.bleBodyToCameraError(value);
                    break;
                case TAKE_PICTURE_CHARA_UUID:
                    // Take Picture

                    byte valuePicture = ByteBuffer.wrap(value).get();
                    // Maps the raw byte to a TakePicture name, then to a CaptureStatus, and stores
                    // that status's name in the snapshot.
                    state.getState().setCaptureStatus(StateTable.CaptureStatus.getStatus(ExecuteTable.TakePicture.valueOf(valuePicture).getName()).getName());

                    if (updateListener != null) {
                        // Outside bracket or interval shooting, every picture state is reported.
                        // During them, only a status equal to the BRACKET name is reported.
                        if (state.getState().getCaptureStatus().equals(ExecuteTable.ContinuousShooting.BRACKET.getName()) ||
                                !getCapturedPicture) {
                            updateListener.onCaptureStatusChange(state);
                        }
                    }

                    // During bracket or interval shooting, each shot returning to IDLE asks the
                    // listener to fetch the picture count.
                    if (getCapturedPicture && shootingStateListener != null &&
                            ExecuteTable.TakePicture.valueOf(valuePicture) == ExecuteTable.TakePicture.IDLE) {
                        // A new thread keeps this callback free, because fetching the count blocks
                        // on a later GATT read callback.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                shootingStateListener.getCapturedPictures();
                            }
                        });
                        thread.start();
                    }

                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + " value : " + ExecuteTable.TakePicture.valueOf(valuePicture).getName());

                    break;
                case CONTINUOUS_SHOOTING_CHARA_UUID:
                    // Continuous Shooting
                    byte valueShooting = ByteBuffer.wrap(value).get();
                    // The continuous-shooting byte becomes the snapshot's capture status through
                    // the same name mapping as single pictures.
                    state.getState().setCaptureStatus(StateTable.CaptureStatus.getStatus(ExecuteTable.ContinuousShooting.valueOf(valueShooting).getName()).getName());

                    if (updateListener != null) {
                        updateListener.onCaptureStatusChange(state);
                    }

                    // BRACKET and INTERVAL set the flag, and any other value clears it, so
                    // stopping with IDLE returns picture reports to normal.
                    if (ExecuteTable.ContinuousShooting.valueOf(valueShooting) == ExecuteTable.ContinuousShooting.BRACKET ||
                            ExecuteTable.ContinuousShooting.valueOf(valueShooting) == ExecuteTable.ContinuousShooting.INTERVAL) {
                        getCapturedPicture = true;
                    } else {
                        getCapturedPicture = false;
                    }

                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + " value : " + ExecuteTable.ContinuousShooting.valueOf(valueShooting).getName());
                    break;
                case COUNTDOWN_STATUS_CHARA_UUID:
                    // Self Timer
                    byte valueSelfTimer = ByteBuffer.wrap(value).get();
                    if (updateListener != null) {
                        // Passes the decoded countdown status itself, not a CameraState.
                        updateListener.onBleSelfTimerStateChange(ExecuteTable.CountdownStatus.valueOf(valueSelfTimer));
                    }
                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + " value : " + ExecuteTable.CountdownStatus.valueOf(valueSelfTimer).getName());
                    break;
                case CAPTURE_MODE_CHARA_UUID:
                    // Capture Mode Status
                    byte valueCaptureMode = ByteBuffer.wrap(value).get();
                    // Only the snapshot's options are changed; readOptions keeps its earlier
                    // capture mode.
                    state.getOptions().setCaptureMode(OptionsTable.CaptureMode.valueOf(valueCaptureMode).getName());
                    if (updateListener != null) {
                        updateListener.onCaptureModeChange(state);
                    }
                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + " value : " + OptionsTable.CaptureMode.valueOf(valueCaptureMode).getName());
                    break;
                case NETWORK_TYPE_CHARA_UUID:
                    Log.d(TAG, "◇◇ Notify ◇◇" + charaUUID.name() + " value : " + value[0]);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set BLE references to characteristics.
     *
     * @param characteristic Characteristics
     * @param value Values to reference
     * @throws ThetaException
     */
    public static void characteristicSetValue(Characteristic characteristic, byte[] value) throws ThetaException {
        // With no GATT connection nothing is sent and the status stays SEND, so the caller's
        // BleSendWait runs to its time limit and throws.
        if (bluetoothGatt != null) {
            Log.d(TAG, "□□ Set □□ ServiceUUID : " + characteristic.getBleService().name() + ", CharacteristicUUID : " + characteristic.name() + ", value : " + value[0]);

            // Finds the service by the UUID string of the characteristic's BleService, then the
            // characteristic inside it.
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(characteristic.getBleService().toString()));
            // Every failure path disconnects before throwing, so the caller's finally then sets
            // IDLE on a closed connection.
            if (service == null) {
                disconnect();
                throw new ThetaException(9999, "Service is null. Camera is Sleep.");
            }

            BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(characteristic.getUuid()));
            if (chara == null) {
                disconnect();
                throw new ThetaException("Characteristic is null.");
            }

            chara.setValue(value);
            // False means the stack did not queue the write, so no callback will follow.
            boolean state = bluetoothGatt.writeCharacteristic(chara);
            if (!state) {
                disconnect();
                throw new ThetaException(9999, "Camera is Sleep.");
            }

            synchronized (dataSendStatusObj) {
                // A fast callback may already have set SUCCESS or FAILURE before this block runs.
                // Checking under the lock keeps that result; otherwise SEND becomes WAIT.
                if (bleDataSendStatus != BleDataSendStatus.FAILURE && bleDataSendStatus != BleDataSendStatus.SUCCESS) {
                    setBleDataSendStatus(BleDataSendStatus.WAIT);
                }
            }
        }
    }

    /**
     * Get values referenced from the BLE characteristic.
     *
     * @param characteristic Characteristics
     * @throws ThetaException
     */
    public static void characteristicGetValue(Characteristic characteristic) throws ThetaException {
        // Same steps as characteristicSetValue, but the result arrives in onCharacteristicRead
        // instead of onCharacteristicWrite.
        if (bluetoothGatt != null) {
            Log.d(TAG, "■■ Get ■■ ServiceUUID : " + characteristic.getBleService().name() + ", CharacteristicUUID : " + characteristic.name());

            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(characteristic.getBleService().toString()));
            if (service == null) {
                disconnect();
                throw new ThetaException(9999, "Service is null. Camera is Sleep.");
            }

            BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(characteristic.getUuid()));
            if (chara == null) {
                disconnect();
                throw new ThetaException("Characteristic is null.");
            }

            // False means the read was not queued, so no read callback will arrive for it.
            boolean state = bluetoothGatt.readCharacteristic(chara);
            if (!state) {
                disconnect();
                throw new ThetaException(9999, "Camera is Sleep.");
            }

            synchronized (dataSendStatusObj) {
                // Same race guard as for writes: a result already recorded by onCharacteristicRead
                // is not replaced with WAIT.
                if (bleDataSendStatus != BleDataSendStatus.FAILURE && bleDataSendStatus != BleDataSendStatus.SUCCESS) {
                    setBleDataSendStatus(BleDataSendStatus.WAIT);
                }
            }
        }
    }

    /**
     * Wait until BLE sending is ready
     *
     * @throws ThetaIOException
     */
    private static void BleSendInit() throws ThetaIOException {
        // The request methods use this form, so a slot that stays busy throws instead of returning
        // TIMEOUT.
        BleSendInit(false);
    }

    /**
     * Wait until BLE sending is ready
     *
     * @param noErrorFlag
     * @throws ThetaIOException
     */
    private static void BleSendInit(boolean noErrorFlag) throws ThetaIOException {
        int count = 0;
        // Polls every 50 ms until the slot is IDLE, then takes it by setting SEND.
        while (bleDataSendStatus != BleDataSendStatus.IDLE) {
            count++;
            try {
                // An interrupt is ignored. The sleep is cut short, but the count still rises, so
                // the time limit arrives sooner.
                Thread.sleep(BLE_SENDING_WAIT);

                if (count > BLE_SENDING_TIMEOUT_COUNT) {
                    // With noErrorFlag false, TIMEOUT is immediately replaced by IDLE before
                    // throwing. With true it stays TIMEOUT for the caller to see.
                    setBleDataSendStatus(BleDataSendStatus.TIMEOUT);
                    if (!noErrorFlag) {
                        setBleDataSendStatus(BleDataSendStatus.IDLE);
                        throw new ThetaIOException("BleSendInit time out.");
                    } else {
                        return;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
        setBleDataSendStatus(BleDataSendStatus.SEND);
    }

    /**
     * Wait until processing is completed
     * @throws ThetaIOException
     */
    private static void BleSendWait() throws ThetaIOException {
        BleSendWait(false);
    }

    /**
     * Wait until processing is completed
     *
     * @param noErrorFlag
     * @throws ThetaIOException
     */
    private static void BleSendWait(boolean noErrorFlag) throws ThetaIOException {
        int count = 0;
        // SUCCESS, FAILURE, IDLE or TIMEOUT all end the wait; the caller tells them apart
        // afterwards.
        while (bleDataSendStatus == BleDataSendStatus.SEND || bleDataSendStatus == BleDataSendStatus.WAIT) {
            count++;
            try {
                Thread.sleep(BLE_SENDING_WAIT);

                if (count > BLE_SENDING_TIMEOUT_COUNT) {
                    // As in BleSendInit, only the noErrorFlag form leaves TIMEOUT visible. The
                    // throwing form resets to IDLE first.
                    setBleDataSendStatus(BleDataSendStatus.TIMEOUT);
                    if (!noErrorFlag) {
                        setBleDataSendStatus(BleDataSendStatus.IDLE);
                        throw new ThetaIOException("BleSendWait time out.");
                    } else {
                        return;
                    }
                }

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Wait until BLE connection is completed.
     */
    private static boolean BleConnectedWait() {
        int count = 0;
        // Returns true as soon as the status leaves SCANNING, whatever it became, and false after
        // about 30 s.
        while (bleConnectStatus == BleConnectStatus.SCANNING) {
            count++;
            try {
                Thread.sleep(BLE_SENDING_WAIT);

                if (count > BLE_SENDING_TIMEOUT_COUNT) {
                    return false;
                }

            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    /**
     * Set the camera settings.
     *
     * @param options settings
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized void setOptions(Options options) throws ThetaException, ThetaIOException {
        // set to Ble library style
        Map<String, BleBody> bleMap = BleConverter.optionsToBleBody(options);

        // Filter and exposure program are sent first and then removed from the map, so the
        // remaining bodies do not send them again.
        BleBody bleBody = bleMap.get(Characteristic.FILTER_CHARA_UUID.getUuid());
        if (bleBody != null) {
            sendOptionBody(bleBody);
            bleMap.remove(Characteristic.FILTER_CHARA_UUID.getUuid());
        }
        bleBody = bleMap.get(Characteristic.EXPOSURE_PROGRAM_CHARA_UUID.getUuid());
        if (bleBody != null) {
            sendOptionBody(bleBody);
            bleMap.remove(Characteristic.EXPOSURE_PROGRAM_CHARA_UUID.getUuid());
        }

        // The other bodies go in the map's value order, which depends on the map BleConverter
        // returns.
        List<BleBody> bleList = new ArrayList<>(bleMap.values());
        for (BleBody body :  bleList) {
            sendOptionBody(body);
        }

    }

    /**
     * Send Characteristics
     *
     * @param body Characteristics
     * @throws ThetaException, ThetaIOException
     */
    private static void sendOptionBody(BleBody body)  throws ThetaException, ThetaIOException {
        // Each body gets its own claim, write and wait, and the finally returns the slot to IDLE
        // for the next body.
        BleSendInit();
        characteristicSetValue(body.getCharacteristicUUID(), body.getValue());
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                // IDLE after the wait means disconnect ran while the write was pending.
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                // A failed option write throws without disconnecting, unlike the other request
                // methods.
                throw new ThetaException(body.getCharacteristicUUID(), cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        } finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Get the camera settings.
     *
     * @param optionNames setting filter
     * @return options settings
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized Options getOptions(OptionNames optionNames) throws ThetaIOException, ThetaException{
        // Each read adds its value into readOptions through onCharacteristicRead. The shared
        // object is returned, so it may still hold values from earlier calls.
        List<BleBody> bodyList = BleConverter.optionNamesToBleBody(optionNames);

        for (BleBody body : bodyList) {
            BleSendInit();
            characteristicGetValue(body.getCharacteristicUUID());
            BleSendWait();

            try {
                if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
                    continue;
                } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                    throw new ThetaIOException("BLE disconnected.");
                } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                    // A failed read disconnects before throwing, and the loop stops at that body.
                    disconnect();
                    throw new ThetaException(body.getCharacteristicUUID(), cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
                }
            } finally {
                setBleDataSendStatus(BleDataSendStatus.IDLE);
            }
        }

        return readOptions;

    }

    /**
     * Set a power of camera.
     * @param _value power value
     * @return status
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized boolean setCameraPower(byte _value) throws ThetaIOException, ThetaException {
        // The write result is reported through SUCCESS; a FAILURE disconnects and throws with the
        // power characteristic.
        BleSendInit();
        characteristicSetValue(Characteristic.CAMERA_POWER_CHARA_UUID, ParseByteArray.fromByte(_value));
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
                return true;
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.CAMERA_POWER_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        }  finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
        return false;
    }

    /**
     * Get a power of camera.
     * @return power value
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized int getCameraPower() throws ThetaIOException, ThetaException {
        BleSendInit();
        characteristicGetValue(Characteristic.CAMERA_POWER_CHARA_UUID);
        BleSendWait();
        // Any outcome but SUCCESS, including IDLE after a disconnect, disconnects and throws.
        // There is no finally, so on that path only disconnect changes the status.
        if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
        } else {
            disconnect();
            throw new ThetaException(Characteristic.CAMERA_POWER_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
        }

        setBleDataSendStatus(BleDataSendStatus.IDLE);
        // The value comes from the SINGLE_VALUE read as decoded in onCharacteristicRead.
        return readValue;
    }

    /**
     * Get number of captured images.
     *
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized void getCapturedPictures() throws ThetaIOException, ThetaException {
        BleSendInit();
        characteristicGetValue(Characteristic.CAPTURED_PICTURES_CHARA_UUID);
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
                if (updateListener != null) {
                    // The count goes to the listener instead of being returned; without a listener
                    // it is read and dropped.
                    updateListener.onCapturedPicturesChange(readValue);
                }
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.CAPTURED_PICTURES_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        } finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Shoot a single still image.
     *
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized void takePicture() throws ThetaIOException, ThetaException {
        BleSendInit();
        // Completes when the write is acknowledged. Progress of the shot arrives afterwards as
        // TAKE_PICTURE notifications.
        characteristicSetValue(Characteristic.TAKE_PICTURE_CHARA_UUID, ParseByteArray.fromByte(ExecuteTable.TakePicture.SHOOTING.getValue()));
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.TAKE_PICTURE_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        }  finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Start continuous shooting.
     *
     * @param mode name of the continuous shooting mode
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized void startCapture(String mode) throws ThetaIOException, ThetaException {
        BleSendInit();
        // The mode name is turned into its ContinuousShooting value and sent as one byte.
        byte[] modeValue = ParseByteArray.fromByte(ExecuteTable.ContinuousShooting.nameOf(mode).getValue());
        characteristicSetValue(Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, modeValue);
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        } finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Stop capturing.
     *
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized void stopCapture() throws ThetaIOException, ThetaException {
        BleSendInit();
        // Writing IDLE to the continuous-shooting characteristic stops capture; the IDLE
        // notification that follows clears getCapturedPicture.
        characteristicSetValue(Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, ParseByteArray.fromByte(ExecuteTable.ContinuousShooting.IDLE.getValue()));
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        } finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Stop countdown timer.
     *
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized void stopSelfTimer() throws ThetaIOException, ThetaException {
        BleSendInit();
        // Sends CANCELED_SHOOTING to the countdown characteristic; the camera reports the result
        // through COUNTDOWN_STATUS notifications.
        characteristicSetValue(Characteristic.COUNTDOWN_STATUS_CHARA_UUID, ParseByteArray.fromByte(ExecuteTable.CountdownStatus.CANCELED_SHOOTING.getValue()));
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.COUNTDOWN_STATUS_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        } finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Get camera unique information.
     *
     * @return InfoResponseBody
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized InfoResponseBody getInfo() throws ThetaIOException, ThetaException {
        // Starts from a new body so fields from an earlier call do not carry over; each read
        // passes the current body to BleConverter.bleBodyToInfo.
        infoBody = new InfoResponseBody();

        List<BleBody> bodyList = BleConverter.infoToBleBody();

        for (BleBody body : bodyList) {
            BleSendInit();
            characteristicGetValue(body.getCharacteristicUUID());
            BleSendWait();
            try{
                if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
                    continue;
                } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                    throw new ThetaIOException("BLE disconnected.");
                } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                    disconnect();
                    throw new ThetaException(body.getCharacteristicUUID(), cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
                }
            } finally {
                setBleDataSendStatus(BleDataSendStatus.IDLE);
            }
        }

        return infoBody;
    }

    /**
     * Check camera status.
     *
     * @return state status response
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized StateResponseBody getState() throws ThetaIOException, ThetaException {
        // A new body also changes what later notifications use for battery status and CameraState.
        stateBody = new StateResponseBody();

        List<BleBody> bodyList = BleConverter.stateToBleBody();
        for (BleBody body : bodyList) {
            BleSendInit();
            characteristicGetValue(body.getCharacteristicUUID());
            BleSendWait();
            try{
                if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
                    continue;
                } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                    throw new ThetaIOException("BLE disconnected.");
                } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                    disconnect();
                    throw new ThetaException(body.getCharacteristicUUID(), cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
                }
            } finally {
                setBleDataSendStatus(BleDataSendStatus.IDLE);
            }
        }

        return stateBody;
    }

    /**
     * Set BLE connection status
     *
     * @param status BLE Connection Status
     */
    private static void setBleConnectStatus(BleConnectStatus status){
        // A plain assignment. Callbacks and caller threads both write it without taking
        // dataSendStatusObj.
        bleConnectStatus = status;
    }

    /**
     * Get BLE connection status
     *
     * @return BleConnectStatus
     */
    public static BleConnectStatus getBleConnectStatus(){
        return bleConnectStatus;
    }

    /**
     * Set BLE Send Status
     *
     * @param cStatus BLE Send Status
     */
    private static void setBleDataSendStatus(BleDataSendStatus cStatus){
        // A volatile write, so the polling loops on other threads see it on their next check.
        bleDataSendStatus = cStatus;
    }

    /**
     * Check phone Bluetooth state.
     *
      * @return boolean
     */
    public static boolean checkPhoneBluetoothPower(Context context){
        if (manager == null) {
            initBluetooth(context);
        }
        // False when the device has no Bluetooth adapter or the adapter is turned off.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * List available applications
     * @return  List<Applications>
     * @throws ThetaException, ThetaIOException
     */
    public static synchronized List<Applications> getApplicationsList() throws ThetaException, ThetaIOException {
        List<Applications> applicationsList = new ArrayList<>();

        // The count comes from a single read of the application list characteristic.
        int listApplications =  listApplications();
        // Each index is sent as one byte. Selecting an index first makes the information and
        // status reads that follow refer to that application.
        for (byte i = 0; i < listApplications ; i++) {
            // The fresh Applications is stored in the field first, so the APPLICATIONS reads that
            // follow fill this object before it is added.
            applications = selectedApplications(ParseByteArray.fromByte(i));
            applicationInformation();
            applicationStatus();

            applicationsList.add(applications);
        }

        return applicationsList;
    }

    /**
     * list available application
     *
     * @return int number of available application
     * @throws ThetaException, ThetaIOException
     */
    private static int listApplications() throws ThetaIOException, ThetaException {
        // Reads the application count into readValue through a SINGLE_VALUE read.
        BleSendInit();
        characteristicGetValue(Characteristic.APPLICATION_LIST_CHARA_UUID);
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.APPLICATION_LIST_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        }  finally {
                setBleDataSendStatus(BleDataSendStatus.IDLE);
        }

        return readValue;
    }

    /**
     * Select application
     *
     * @param select index of the application to select
     * @return new Applications to be filled with the selected application's data
     * @throws ThetaException, ThetaIOException
     */
    private static Applications selectedApplications(byte[] select) throws ThetaIOException, ThetaException {
        // Writes the index so the camera's information and status characteristics refer to that
        // application.
        BleSendInit();
        characteristicSetValue(Characteristic.SELECTED_APPLICATION_CHARA_UUID, select);
        BleSendWait();
        try {
            // Any outcome but SUCCESS throws here, naming APPLICATION_LIST_CHARA_UUID, and does
            // not disconnect.
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
                return  new Applications();
            } else {
                throw new ThetaException(Characteristic.APPLICATION_LIST_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        } finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Gets the information of the application specified by Selected Application.
     *
     * @throws ThetaException, ThetaIOException
     */
    private static void applicationInformation() throws ThetaIOException, ThetaException {
        // The value read depends on the selection written just before; onCharacteristicRead
        // decodes it by its read type.
        BleSendInit();
        characteristicGetValue(Characteristic.APPLICATION_INFORMATION_CHARA_UUID);
        BleSendWait();
        try {
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.APPLICATION_INFORMATION_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));

            }
        } finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }

    /**
     * Gets the status of the application specified by Selected Application.
     *
     * @throws ThetaException, ThetaIOException
     */
    private static void applicationStatus() throws ThetaIOException, ThetaException {
        // Like applicationInformation, this reads for the currently selected application; a
        // failure disconnects and throws.
        BleSendInit();
        characteristicGetValue(Characteristic.APPLICATION_STATUS_CHARA_UUID);
        BleSendWait();
        try{
            if (bleDataSendStatus == BleDataSendStatus.SUCCESS) {
            } else if (bleDataSendStatus == BleDataSendStatus.IDLE) {
                throw new ThetaIOException("BLE disconnected.");
            } else if (bleDataSendStatus == BleDataSendStatus.FAILURE) {
                disconnect();
                throw new ThetaException(Characteristic.APPLICATION_STATUS_CHARA_UUID, cameraErrorList, ErrorTable.CommandError.valueOf(commandErrorValue));
            }
        }  finally {
            setBleDataSendStatus(BleDataSendStatus.IDLE);
        }
    }



}
