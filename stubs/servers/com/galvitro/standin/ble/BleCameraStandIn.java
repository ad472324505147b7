package com.galvitro.standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.galvitro.lib.ble.entity.ApplicationsTable;
import com.galvitro.lib.ble.entity.BleService;
import com.galvitro.lib.ble.entity.Characteristic;
import com.galvitro.lib.ble.entity.ErrorTable;
import com.galvitro.lib.ble.entity.ExecuteTable;
import com.galvitro.lib.ble.entity.OptionsTable;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.standin.camera.CameraStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the camera's Bluetooth LE side: the GATT server of the same camera that
 * {@link CameraStandIn} serves over Wi-Fi, which lib/ble/BleConnector reaches through
 * Robolectric's Bluetooth shadows. The device sits on the phone's adapter (named by the camera's
 * serial number, the name camera._setBluetoothDevice gives) and advertises to every running LE
 * scan while the camera's _bluetoothPower option is "ON"; a GATT connection to it gets the
 * camera's services (lib/ble/entity/BleService and Characteristic) with a notification descriptor
 * on the characteristics it notifies. Reads, writes and notifications come back on a radio thread
 * of its own, as the platform's callbacks do:
 * <ul>
 * <li>reads are answered from the camera's state, info and options (the wire codes of
 * lib/ble/entity's tables, little-endian numbers), the application list from its plugins;</li>
 * <li>the authentication write lets in only the app uuid the camera was paired with; option
 * writes set the camera's options; take picture, continuous shooting and the self-timer cancel run
 * the camera's commands; camera power wakes it or puts it to sleep (it starts awake);</li>
 * <li>changes of the camera's state are notified (power, battery, capture mode, continuous
 * shooting, countdown, recorded time, camera errors, and the take picture status around a shot);
 * a refused command is answered by a command error description notification and a failed write;
 * turning the camera's Bluetooth off drops the link.</li>
 * </ul>
 * Tests start it after the camera ({@code new BleCameraStandIn(camera).start()}) and
 * {@code stop()} it.
 */
public class BleCameraStandIn {

    private static final String ADDRESS = "00:00:5E:00:53:02";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int GATT_FAILURE = BluetoothGatt.GATT_FAILURE;

    /**
     * Made first, as BleConnector does: BleService's initialisation groups Characteristic's
     * constants, which cannot be done from within Characteristic's own initialisation.
     */
    private static final BleService[] SERVICES = BleService.values();

    /** The characteristics the camera notifies; they carry a client configuration descriptor. */
    private static final Set<Characteristic> NOTIFYING = EnumSet.of(Characteristic.CAMERA_POWER_CHARA_UUID,
            Characteristic.BATTERY_LEVEL_CHARA_UUID, Characteristic.BATTERY_STATUS_CHARA_UUID,
            Characteristic.COMMAND_ERROR_DESCRIPTION_CHARA_UUID, Characteristic.RECORDED_TIME_CHARA_UUID,
            Characteristic.CAMERA_ERROR_CHARA_UUID, Characteristic.TAKE_PICTURE_CHARA_UUID,
            Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, Characteristic.COUNTDOWN_STATUS_CHARA_UUID,
            Characteristic.CAPTURE_MODE_CHARA_UUID);

    /** The camera option each option characteristic stands for. */
    private static final Map<Characteristic, String> OPTIONS = new EnumMap<>(Characteristic.class);

    static {
        OPTIONS.put(Characteristic.CAPTURE_MODE_CHARA_UUID, "captureMode");
        OPTIONS.put(Characteristic.EXPOSURE_PROGRAM_CHARA_UUID, "exposureProgram");
        OPTIONS.put(Characteristic.EXPOSURE_COMPENSATION_CHARA_UUID, "exposureCompensation");
        OPTIONS.put(Characteristic.ISO_CHARA_UUID, "iso");
        OPTIONS.put(Characteristic.SHUTTER_SPEED_CHARA_UUID, "shutterSpeed");
        OPTIONS.put(Characteristic.WHITE_BALANCE_CHARA_UUID, "whiteBalance");
        OPTIONS.put(Characteristic.COLOR_TEMPERATURE_CHARA_UUID, "_colorTemperature");
        OPTIONS.put(Characteristic.FILTER_CHARA_UUID, "_filter");
        OPTIONS.put(Characteristic.DATE_TIME_ZONE_CHARA_UUID, "dateTimeZone");
        OPTIONS.put(Characteristic.EXPOSURE_DELAY_CHARA_UUID, "exposureDelay");
        OPTIONS.put(Characteristic.VOLUME_CHARA_UUID, "_shutterVolume");
        OPTIONS.put(Characteristic.REMAINING_PICTURES_CHARA_UUID, "remainingPictures");
        OPTIONS.put(Characteristic.REMAINING_VIDEO_SECONDS_CHARA_UUID, "remainingVideoSeconds");
        OPTIONS.put(Characteristic.CAPTURE_NUMBER_CHARA_UUID, "captureNumber");
        OPTIONS.put(Characteristic.CAPTURE_INTERVAL_CHARA_UUID, "captureInterval");
        OPTIONS.put(Characteristic.SLEEP_DELAY_CHARA_UUID, "sleepDelay");
        OPTIONS.put(Characteristic.OFF_DELAY_CHARA_UUID, "offDelay");
        OPTIONS.put(Characteristic.BLUETOOTH_POWER_STATUS_CHARA_UUID, "_bluetoothPower");
        OPTIONS.put(Characteristic.MAX_RECORDABLE_TIME_CHARA_UUID, "_maxRecordableTime");
        OPTIONS.put(Characteristic.FILE_FORMAT_CHARA_UUID, "fileFormat");
        OPTIONS.put(Characteristic.GAIN_CHARA_UUID, "_gain");
        OPTIONS.put(Characteristic.VIDEO_STITCHING_CHARA_UUID, "_videoStitching");
        OPTIONS.put(Characteristic.GPS_INFORMATION_CHARA_UUID, "gpsInfo");
    }

    private final CameraStandIn camera;
    private ScheduledThreadPoolExecutor radio;
    private volatile boolean inRange;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    // Guarded by the radio thread.
    private byte power = StateTable.CameraPower.ON.getValue();
    private byte commandError = (byte) ErrorTable.CommandError.UNEXPECTED.getValue();
    private int selectedApplication;
    private boolean takingPicture;
    private Link link;
    private final Map<Characteristic, byte[]> notified = new EnumMap<>(Characteristic.class);
    private final Map<Characteristic, byte[]> written = new EnumMap<>(Characteristic.class);

    public BleCameraStandIn(CameraStandIn camera) {
        this.camera = camera;
    }

    /**
     * Brings the camera into range of the phone's Bluetooth adapter.
     */
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(camera.info().get("serialNumber").getAsString());
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        radio = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "camera-bluetooth");
            t.setDaemon(true);
            return t;
        });
        radio.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        inRange = true;
        radio.scheduleWithFixedDelay(this::tick, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes the camera out of range: a read or write under way or still sent on an open link fails
     * at once.
     */
    public void stop() {
        inRange = false;
        radio.shutdown();
        try {
            radio.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    /**
     * Puts the camera to sleep, as its sleep delay does.
     */
    public void sleep() {
        radio.execute(() -> power = StateTable.CameraPower.SLEEP.getValue());
    }

    //*********************************************************************************************
    // Advertising, the link, notifications
    //*********************************************************************************************

    private boolean bluetoothOn() {
        JsonObject reply = camera.execute("camera.getOptions", names("_bluetoothPower"));
        return "ON".equals(reply.getAsJsonObject("results").getAsJsonObject("options").get("_bluetoothPower").getAsString());
    }

    /**
     * Every 100 ms: advertises while the camera's Bluetooth is on and nothing is connected, drops
     * the link when it is turned off, and notifies what changed in the camera's state.
     */
    private void tick() {
        boolean on = bluetoothOn();
        if (link != null && (link.shadow.isClosed() || !link.shadow.isConnected())) {
            link = null;
        }
        if (link == null) {
            BluetoothLeScanner scanner = adapter.isEnabled() && on ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                Set<ScanCallback> scans;
                try {
                    scans = shadowOf(scanner).getScanCallbacks();
                } catch (ConcurrentModificationException e) {
                    return; // the phone started or stopped a scan meanwhile: the next round
                }
                for (ScanCallback scan : scans) {
                    // Every scan the phone has running gets this result, whatever filters and
                    // settings it was started with. The result always carries no advertising data,
                    // a fixed signal strength of -50, a zero timestamp and the all-matches
                    // callback type. On Android, by contrast, a scan only reports devices that
                    // pass its filters. Each real result there carries the device's advertising
                    // data, the signal strength actually measured and the time it was received.
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
                }
            }
        } else if (!on) {
            Link dropped = link;
            link = null;
            dropped.shadow.notifyDisconnection(ADDRESS);
        } else if (link.ready) {
            JsonObject state = cameraState();
            for (Characteristic c : NOTIFYING) {
                if (c == Characteristic.TAKE_PICTURE_CHARA_UUID || c == Characteristic.COMMAND_ERROR_DESCRIPTION_CHARA_UUID) {
                    continue; // notified by the commands themselves
                }
                byte[] value = read(c, state);
                if (value != null && !Arrays.equals(value, notified.get(c))) {
                    if (notified.containsKey(c)) {
                        link.changed(c, value);
                    }
                    notified.put(c, value);
                }
            }
        }
    }

    /**
     * The interceptor of the device's connectGatt: answers the new connection as the camera.
     */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BleService s : SERVICES) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(s.toString()),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Characteristic c : BleService.getBlueToothMap().get(s)) {
                BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(UUID.fromString(c.getUuid()),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // the shadow answers a read only of a characteristic that holds a value
                chara.setValue(new byte[]{0});
                if (NOTIFYING.contains(c)) {
                    chara.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(chara);
            }
            shadow.addDiscoverableService(service);
        }
        Link newLink = new Link(gatt, shadow);
        radio.execute(() -> {
            link = newLink;
            notified.clear();
            shadow.notifyConnection(ADDRESS);
        });
    }

    /**
     * The phone's end of the link: the shadow hands it what the phone sends, and it answers the
     * phone's own callback on the radio thread.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback phone;
        final Set<UUID> notifying = new HashSet<>();
        boolean ready;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.phone = shadow.getGattCallback();
            shadow.setGattCallback(this);
        }

        /**
         * Answers on the radio thread, or with the failure once the camera is out of range.
         */
        private void answer(Runnable reply, Runnable failure) {
            Runnable answer = () -> {
                if (!shadow.isClosed()) {
                    (inRange ? reply : failure).run();
                }
            };
            try {
                radio.execute(answer);
            } catch (RejectedExecutionException e) {
                answer.run();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            answer(() -> phone.onConnectionStateChange(g, status, newState), () -> { });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            answer(() -> phone.onServicesDiscovered(g, status), () -> { });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            answer(() -> phone.onMtuChanged(g, mtu, status), () -> { });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            answer(() -> {
                if (enable) {
                    notifying.add(descriptor.getCharacteristic().getUuid());
                } else {
                    notifying.remove(descriptor.getCharacteristic().getUuid());
                }
                phone.onDescriptorWrite(g, descriptor, status);
            }, () -> phone.onDescriptorWrite(g, descriptor, GATT_FAILURE));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic chara, byte[] sent, int status) {
            answer(() -> {
                byte[] value = ready ? read(Characteristic.getChara(chara.getUuid().toString()), cameraState()) : null;
                chara.setValue(value != null ? value : new byte[]{0});
                phone.onCharacteristicRead(g, chara, chara.getValue(), value != null ? status : GATT_FAILURE);
            }, () -> phone.onCharacteristicRead(g, chara, chara.getValue(), GATT_FAILURE));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chara, int status) {
            byte[] value = chara.getValue().clone();
            answer(() -> {
                Characteristic c = Characteristic.getChara(chara.getUuid().toString());
                boolean done = c == Characteristic.AUTH_BLUETOOTH_DEVICE_CHARA_UUID ? authenticate(value) : ready && write(c, value);
                phone.onCharacteristicWrite(g, chara, done ? status : GATT_FAILURE);
            }, () -> phone.onCharacteristicWrite(g, chara, GATT_FAILURE));
        }

        /**
         * Notifies a value now (on the radio thread), if the phone asked for its notifications.
         */
        void changed(Characteristic c, byte[] value) {
            BluetoothGattCharacteristic chara = gatt.getService(UUID.fromString(c.getBleService().toString()))
                    .getCharacteristic(UUID.fromString(c.getUuid()));
            if (!shadow.isClosed() && notifying.contains(chara.getUuid())) {
                chara.setValue(value);
                phone.onCharacteristicChanged(gatt, chara, value);
            }
        }
    }

    //*********************************************************************************************
    // Writes
    //*********************************************************************************************

    private boolean authenticate(byte[] value) {
        String uuid = new String(value, StandardCharsets.UTF_8);
        link.ready = uuid.equals(camera.bluetoothDevice());
        return link.ready;
    }

    private boolean write(Characteristic c, byte[] value) {
        byte b = value[0];
        switch (c) {
            case CAMERA_POWER_CHARA_UUID:
                if (StateTable.CameraPower.valueOf(b) == null) {
                    return refuse(ErrorTable.CommandError.INVALID_PARAMETER_VALUE);
                }
                power = b;
                return true;
            case TAKE_PICTURE_CHARA_UUID: {
                if (ExecuteTable.TakePicture.valueOf(b) != ExecuteTable.TakePicture.SHOOTING) {
                    return refuse(ErrorTable.CommandError.INVALID_PARAMETER_VALUE);
                }
                JsonObject reply = camera.execute("camera.takePicture", new JsonObject());
                if ("error".equals(reply.get("state").getAsString())) {
                    return refuse(reply);
                }
                takingPicture = true;
                link.changed(c, new byte[]{ExecuteTable.TakePicture.SHOOTING.getValue()});
                String id = reply.get("id").getAsString();
                radio.schedule(() -> pictureDone(id), 50, TimeUnit.MILLISECONDS);
                return true;
            }
            case CONTINUOUS_SHOOTING_CHARA_UUID: {
                ExecuteTable.ContinuousShooting mode = ExecuteTable.ContinuousShooting.valueOf(b);
                JsonObject parameters = new JsonObject();
                if (mode == null || mode == ExecuteTable.ContinuousShooting.CONVERSION) {
                    return refuse(ErrorTable.CommandError.INVALID_PARAMETER_VALUE);
                } else if (mode != ExecuteTable.ContinuousShooting.IDLE && mode != ExecuteTable.ContinuousShooting.VIDEO) {
                    parameters.addProperty("_mode", mode.getName());
                }
                return done(camera.execute(mode == ExecuteTable.ContinuousShooting.IDLE ? "camera.stopCapture"
                        : "camera.startCapture", parameters));
            }
            case COUNTDOWN_STATUS_CHARA_UUID:
                if (ExecuteTable.CountdownStatus.valueOf(b) != ExecuteTable.CountdownStatus.CANCELED_SHOOTING) {
                    return refuse(ErrorTable.CommandError.INVALID_PARAMETER_VALUE);
                }
                if (!done(camera.execute("camera._stopSelfTimer", new JsonObject()))) {
                    return false;
                }
                notified.put(c, new byte[]{b});
                link.changed(c, new byte[]{b});
                return true;
            case SELECTED_APPLICATION_CHARA_UUID:
                if (b < 0 || b >= applications().size()) {
                    return refuse(ErrorTable.CommandError.INVALID_PARAMETER_VALUE);
                }
                selectedApplication = b;
                return true;
            default:
                if (!OPTIONS.containsKey(c)) {
                    written.put(c, value);
                    return true;
                }
                JsonElement option;
                try {
                    option = decode(c, value);
                } catch (RuntimeException e) {
                    option = null;
                }
                if (option == null) {
                    return refuse(ErrorTable.CommandError.INVALID_PARAMETER_VALUE);
                }
                JsonObject options = new JsonObject();
                options.add(OPTIONS.get(c), option);
                JsonObject parameters = new JsonObject();
                parameters.add("options", options);
                return done(camera.execute("camera.setOptions", parameters));
        }
    }

    /**
     * Ends the take picture status once the camera has finished the picture (or the self-timer
     * was stopped).
     */
    private void pictureDone(String id) {
        JsonObject status = camera.status(id);
        if (status != null && "inProgress".equals(status.get("state").getAsString())) {
            radio.schedule(() -> pictureDone(id), 50, TimeUnit.MILLISECONDS);
            return;
        }
        takingPicture = false;
        if (link != null) {
            link.changed(Characteristic.TAKE_PICTURE_CHARA_UUID, new byte[]{ExecuteTable.TakePicture.IDLE.getValue()});
        }
    }

    private boolean done(JsonObject reply) {
        return !"error".equals(reply.get("state").getAsString()) || refuse(reply);
    }

    private boolean refuse(JsonObject reply) {
        switch (reply.getAsJsonObject("error").get("code").getAsString()) {
            case "disabledCommand":
                return refuse(ErrorTable.CommandError.DISABLED_COMMAND);
            case "missingParameter":
                return refuse(ErrorTable.CommandError.MISSING_PARAMETER);
            case "invalidParameterName":
            case "invalidParameterValue":
                return refuse(ErrorTable.CommandError.INVALID_PARAMETER_VALUE);
            default:
                return refuse(ErrorTable.CommandError.UNEXPECTED);
        }
    }

    /**
     * Tells the phone why the command is refused, before the failed write.
     */
    private boolean refuse(ErrorTable.CommandError error) {
        commandError = (byte) error.getValue();
        link.changed(Characteristic.COMMAND_ERROR_DESCRIPTION_CHARA_UUID, new byte[]{commandError});
        return false;
    }

    //*********************************************************************************************
    // Reads
    //*********************************************************************************************

    private JsonObject cameraState() {
        return camera.state().getAsJsonObject("state");
    }

    /**
     * The characteristic's value from the camera, or null when the camera has none.
     *
     * @param state the camera's state (cameraState()), read once for all that is read together
     */
    private byte[] read(Characteristic c, JsonObject state) {
        String captureStatus = state.get("_captureStatus").getAsString();
        switch (c) {
            case MANUFACTURER_NAME_STRING_CHARA_UUID:
                return text(camera.info().get("manufacturer").getAsString());
            case MODEL_NUMBER_STRING_CHARA_UUID:
                return text(camera.info().get("model").getAsString());
            case SERIAL_NUMBER_STRING_CHARA_UUID:
                return text(camera.info().get("serialNumber").getAsString());
            case FIRMWARE_REVISION_STRING_CHARA_UUID:
                return text(camera.info().get("firmwareVersion").getAsString());
            case CAMERA_POWER_CHARA_UUID:
                return new byte[]{power};
            case BATTERY_LEVEL_CHARA_UUID:
                return new byte[]{(byte) Math.round(state.get("batteryLevel").getAsFloat() * 100)};
            case BATTERY_STATUS_CHARA_UUID:
                return new byte[]{StateTable.BatteryState.nameOf(state.get("_batteryState").getAsString()).getValue()};
            case COMMAND_ERROR_DESCRIPTION_CHARA_UUID:
                return new byte[]{commandError};
            case TAKE_PICTURE_CHARA_UUID:
                return new byte[]{(takingPicture ? ExecuteTable.TakePicture.SHOOTING : ExecuteTable.TakePicture.IDLE).getValue()};
            case CONTINUOUS_SHOOTING_CHARA_UUID:
                return new byte[]{continuousShooting(captureStatus, read(Characteristic.CAPTURE_MODE_CHARA_UUID, state)).getValue()};
            case COUNTDOWN_STATUS_CHARA_UUID:
                return new byte[]{("self-timer countdown".equals(captureStatus) ? ExecuteTable.CountdownStatus.COUNTDOWN
                        : ExecuteTable.CountdownStatus.DONE).getValue()};
            case RECORDED_TIME_CHARA_UUID:
                return number(Short.BYTES, state.get("_recordedTime").getAsInt());
            case RECORDABLE_TIME_CHARA_UUID:
                return number(Short.BYTES, state.get("_recordableTime").getAsInt());
            case CAPTURED_PICTURES_CHARA_UUID:
                return new byte[]{(byte) state.get("_capturedPictures").getAsInt()};
            case CAMERA_ERROR_CHARA_UUID: {
                JsonArray errors = state.getAsJsonArray("_cameraError");
                ByteBuffer buffer = ByteBuffer.allocate(1 + errors.size()).put((byte) errors.size());
                for (JsonElement e : errors) {
                    buffer.put(StateTable.CameraError.nameOf(e.getAsString()).getValue());
                }
                return buffer.array();
            }
            case APPLICATION_LIST_CHARA_UUID:
                return new byte[]{(byte) applications().size()};
            case SELECTED_APPLICATION_CHARA_UUID:
                return new byte[]{(byte) selectedApplication};
            case APPLICATION_INFORMATION_CHARA_UUID: {
                JsonObject a = applications().get(selectedApplication).getAsJsonObject();
                byte[] packageName = text(a.get("packageName").getAsString());
                byte[] name = text(a.get("applicationName").getAsString());
                byte[] version = text(a.get("version").getAsString());
                byte type = -1;
                for (byte key = 0; key >= 0; key++) {
                    ApplicationsTable.Type t = ApplicationsTable.Type.keyOf(key);
                    if (t != null && t.getValue().equals(a.get("type").getAsString())) {
                        type = key;
                    }
                }
                return ByteBuffer.allocate(4 + packageName.length + name.length + version.length)
                        .put((byte) packageName.length).put((byte) name.length).put((byte) version.length)
                        .put(packageName).put(name).put(version).put(type).array();
            }
            case APPLICATION_STATUS_CHARA_UUID: {
                JsonObject a = applications().get(selectedApplication).getAsJsonObject();
                byte[] bootOptions = text(a.get("bootOptions").getAsString());
                return ByteBuffer.allocate(5 + bootOptions.length).put(flag(a, "running")).put(flag(a, "foreground"))
                        .put(flag(a, "boot")).put(flag(a, "force")).put((byte) bootOptions.length).put(bootOptions).array();
            }
            default: {
                if (!OPTIONS.containsKey(c)) {
                    return written.get(c);
                }
                JsonObject reply = camera.execute("camera.getOptions", names(OPTIONS.get(c)));
                if ("error".equals(reply.get("state").getAsString())) {
                    return null;
                }
                return encode(c, reply.getAsJsonObject("results").getAsJsonObject("options").get(OPTIONS.get(c)));
            }
        }
    }

    private static ExecuteTable.ContinuousShooting continuousShooting(String captureStatus, byte[] captureMode) {
        switch (captureStatus) {
            case "shooting":
                return captureMode[0] == OptionsTable.CaptureMode.VIDEO.getValue()
                        ? ExecuteTable.ContinuousShooting.VIDEO : ExecuteTable.ContinuousShooting.INTERVAL;
            case "bracket shooting":
                return ExecuteTable.ContinuousShooting.BRACKET;
            case "converting":
                return ExecuteTable.ContinuousShooting.CONVERSION;
            default:
                return ExecuteTable.ContinuousShooting.IDLE;
        }
    }

    private JsonArray applications() {
        return camera.execute("camera._listApplications", new JsonObject()).getAsJsonObject("results")
                .getAsJsonArray("applications");
    }

    private static JsonObject names(String name) {
        JsonArray names = new JsonArray();
        names.add(name);
        JsonObject parameters = new JsonObject();
        parameters.add("optionNames", names);
        return parameters;
    }

    private static byte flag(JsonObject o, String name) {
        return (byte) (o.get(name).getAsBoolean() ? 1 : 0);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] number(int size, long value) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        if (size == Short.BYTES) {
            buffer.putShort((short) value);
        } else {
            buffer.putInt((int) value);
        }
        return buffer.array();
    }

    //*********************************************************************************************
    // Options on the wire
    //*********************************************************************************************

    /**
     * A camera option as its characteristic carries it (null when the table has no code for it).
     */
    private static byte[] encode(Characteristic c, JsonElement v) {
        switch (c) {
            case CAPTURE_MODE_CHARA_UUID: {
                OptionsTable.CaptureMode mode = OptionsTable.CaptureMode.nameOf(v.getAsString().replace("_video", "video"));
                return mode == null ? null : new byte[]{mode.getValue()};
            }
            case EXPOSURE_PROGRAM_CHARA_UUID:
            case EXPOSURE_DELAY_CHARA_UUID:
                return new byte[]{v.getAsByte()};
            case EXPOSURE_COMPENSATION_CHARA_UUID: {
                OptionsTable.ExposureCompensation ev = OptionsTable.ExposureCompensation.idOf(v.getAsDouble());
                return ev == null ? null : new byte[]{ev.getValue()};
            }
            case ISO_CHARA_UUID:
            case COLOR_TEMPERATURE_CHARA_UUID:
            case REMAINING_PICTURES_CHARA_UUID:
            case REMAINING_VIDEO_SECONDS_CHARA_UUID:
            case CAPTURE_NUMBER_CHARA_UUID:
            case CAPTURE_INTERVAL_CHARA_UUID:
            case MAX_RECORDABLE_TIME_CHARA_UUID:
                return number(Short.BYTES, v.getAsLong());
            case VOLUME_CHARA_UUID:
            case SLEEP_DELAY_CHARA_UUID:
            case OFF_DELAY_CHARA_UUID:
                return number(Integer.BYTES, v.getAsLong());
            case SHUTTER_SPEED_CHARA_UUID: {
                OptionsTable.ShutterSpeed speed = OptionsTable.ShutterSpeed.idOf(v.getAsDouble());
                return speed == null ? null : new byte[]{speed.getValue()};
            }
            case WHITE_BALANCE_CHARA_UUID: {
                OptionsTable.WhiteBalance balance = OptionsTable.WhiteBalance.nameOf(v.getAsString());
                return balance == null ? null : new byte[]{balance.getValue()};
            }
            case FILTER_CHARA_UUID: {
                OptionsTable.Filter filter = OptionsTable.Filter.nameOf(v.getAsString());
                return filter == null ? null : new byte[]{filter.getValue()};
            }
            case BLUETOOTH_POWER_STATUS_CHARA_UUID:
                return new byte[]{OptionsTable.BluetoothPowerStatus.nameOf(v.getAsString()).getValue()};
            case GAIN_CHARA_UUID: {
                OptionsTable.Gain gain = OptionsTable.Gain.nameOf(v.getAsString());
                return gain == null ? null : new byte[]{gain.getValue()};
            }
            case VIDEO_STITCHING_CHARA_UUID: {
                OptionsTable.VideoStitching stitching = OptionsTable.VideoStitching.nameOf(v.getAsString());
                return stitching == null ? null : new byte[]{stitching.getValue()};
            }
            case FILE_FORMAT_CHARA_UUID: {
                JsonObject f = v.getAsJsonObject();
                OptionsTable.FileFormat format = OptionsTable.FileFormat.nameOf(f.get("width").getAsInt(),
                        f.has("_codec") ? f.get("_codec").getAsString() : null);
                return format == null ? null : new byte[]{format.getValue()};
            }
            case DATE_TIME_ZONE_CHARA_UUID: {
                // "yyyy:MM:dd HH:mm:ss+hh:mm": year (2 bytes), month, day, hour, minute, second, zone
                String s = v.getAsString();
                ByteBuffer buffer = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort(Short.parseShort(s.substring(0, 4)));
                for (int i = 5; i <= 17; i += 3) {
                    buffer.put(Byte.parseByte(s.substring(i, i + 2)));
                }
                return buffer.put(text(s.substring(19))).array();
            }
            default:
                return null;
        }
    }

    /**
     * The camera option a write to the characteristic sets, or null when the code is unknown.
     */
    private static JsonElement decode(Characteristic c, byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        switch (c) {
            case CAPTURE_MODE_CHARA_UUID: {
                OptionsTable.CaptureMode mode = OptionsTable.CaptureMode.valueOf(buffer.get());
                return mode == null ? null : new JsonPrimitive(mode.getName());
            }
            case EXPOSURE_PROGRAM_CHARA_UUID:
                return OptionsTable.ExposureProgram.valueOf(value[0]) == null ? null : new JsonPrimitive(value[0]);
            case EXPOSURE_DELAY_CHARA_UUID:
                return OptionsTable.ExposureDelay.valueOf(value[0]) == null ? null : new JsonPrimitive(value[0]);
            case EXPOSURE_COMPENSATION_CHARA_UUID: {
                OptionsTable.ExposureCompensation ev = OptionsTable.ExposureCompensation.valueOf(buffer.get());
                return ev == null ? null : new JsonPrimitive(ev.getId());
            }
            case ISO_CHARA_UUID: {
                OptionsTable.Iso iso = OptionsTable.Iso.valueOf(buffer.getShort());
                return iso == null ? null : new JsonPrimitive(iso.getId());
            }
            case COLOR_TEMPERATURE_CHARA_UUID:
            case CAPTURE_NUMBER_CHARA_UUID:
            case CAPTURE_INTERVAL_CHARA_UUID:
            case MAX_RECORDABLE_TIME_CHARA_UUID:
                return new JsonPrimitive(buffer.getShort());
            case VOLUME_CHARA_UUID:
            case SLEEP_DELAY_CHARA_UUID:
            case OFF_DELAY_CHARA_UUID:
                return new JsonPrimitive(buffer.getInt());
            case SHUTTER_SPEED_CHARA_UUID: {
                OptionsTable.ShutterSpeed speed = OptionsTable.ShutterSpeed.valueOf(buffer.get());
                return speed == null ? null : new JsonPrimitive(speed.getId());
            }
            case WHITE_BALANCE_CHARA_UUID: {
                OptionsTable.WhiteBalance balance = OptionsTable.WhiteBalance.valueOf(buffer.get());
                return balance == null ? null : new JsonPrimitive(balance.getName());
            }
            case FILTER_CHARA_UUID: {
                OptionsTable.Filter filter = OptionsTable.Filter.valueOf(buffer.get());
                return filter == null ? null : new JsonPrimitive(filter.getName());
            }
            case BLUETOOTH_POWER_STATUS_CHARA_UUID: {
                OptionsTable.BluetoothPowerStatus status = OptionsTable.BluetoothPowerStatus.valueOf(buffer.get());
                return status == null ? null : new JsonPrimitive(status.getName());
            }
            case GAIN_CHARA_UUID: {
                OptionsTable.Gain gain = OptionsTable.Gain.valueOf(buffer.get());
                return gain == null ? null : new JsonPrimitive(gain.getWebApiValue());
            }
            case VIDEO_STITCHING_CHARA_UUID: {
                OptionsTable.VideoStitching stitching = OptionsTable.VideoStitching.valueOf(buffer.get());
                return stitching == null ? null : new JsonPrimitive(stitching.getWebApiValue());
            }
            case FILE_FORMAT_CHARA_UUID: {
                OptionsTable.FileFormat format = OptionsTable.FileFormat.valueOf(buffer.get());
                if (format == null) {
                    return null;
                }
                JsonObject f = new JsonObject();
                f.addProperty("type", format.getType());
                f.addProperty("width", format.getWidth());
                f.addProperty("height", format.getHeight());
                if (format.getCodec() != null) {
                    f.addProperty("_codec", format.getCodec());
                }
                return f;
            }
            case DATE_TIME_ZONE_CHARA_UUID:
                return new JsonPrimitive(String.format("%04d:%02d:%02d %02d:%02d:%02d%s", buffer.getShort(), buffer.get(),
                        buffer.get(), buffer.get(), buffer.get(), buffer.get(),
                        new String(value, 7, 6, StandardCharsets.UTF_8).trim()));
            case GPS_INFORMATION_CHARA_UUID: {
                // latitude, longitude and altitude (big-endian doubles), then the date as above;
                // 65535 for both turns position recording off
                ByteBuffer doubles = ByteBuffer.wrap(value);
                JsonObject gps = new JsonObject();
                gps.addProperty("lat", doubles.getDouble());
                gps.addProperty("lng", doubles.getDouble());
                gps.addProperty("_altitude", doubles.getDouble());
                if (gps.get("lat").getAsDouble() != 65535) {
                    byte[] date = Arrays.copyOfRange(value, 24, 37);
                    gps.add("_dateTimeZone", decode(Characteristic.DATE_TIME_ZONE_CHARA_UUID, date));
                }
                return gps;
            }
            default:
                return null;
        }
    }
}
