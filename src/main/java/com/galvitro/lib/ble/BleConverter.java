/*
 * Converts camera settings, device information, application details and camera state between the
 * HTTP-side entity classes and the byte payloads of BLE characteristics. optionsToBleBody encodes
 * every option that is set into one payload per characteristic. optionNamesToBleBody,
 * infoToBleBody and stateToBleBody build lists of BleBody entries with no payload, one per
 * characteristic to fetch. The bleBodyTo* methods each decode a single characteristic's bytes into
 * an object the caller passes in, so a caller builds a full result by calling them once per
 * received characteristic on the same object. All multi-byte fields are read little-endian through
 * a ByteBuffer, and the class keeps no state besides its log tag.
 */
package com.galvitro.lib.ble;

import android.util.Log;

import com.galvitro.lib.ble.entity.ApplicationsTable;
import com.galvitro.lib.ble.entity.BleBody;
import com.galvitro.lib.ble.entity.Characteristic;
import com.galvitro.lib.ble.entity.ErrorTable;
import com.galvitro.lib.ble.entity.ExecuteTable;
import com.galvitro.lib.ble.entity.OptionsTable;
import com.galvitro.lib.ble.entity.StateTable;
import com.galvitro.lib.http.entity.Applications;
import com.galvitro.lib.http.entity.AutoBracket;
import com.galvitro.lib.http.entity.FileFormat;
import com.galvitro.lib.http.entity.GpsInfo;
import com.galvitro.lib.http.entity.InfoResponseBody;
import com.galvitro.lib.http.entity.OptionNames;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.lib.http.entity.StateResponseBody;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; each call works on its arguments alone, so the methods can be called
 * in any order.
 */
public class BleConverter {
    private static final String TAG = "ThetaBLEConverter";

    /**
     * Produces one entry per option whose getter returns non-null; unset options add nothing, so
     * an Options with nothing set yields an empty map. Each key is the characteristic's UUID
     * string, so a characteristic appears at most once. options itself must be non-null, since the
     * first getter call would throw otherwise.
     */
    public static Map<String, BleBody> optionsToBleBody(Options options) {
        // A HashMap, so a caller iterating over it does not see the entries in the order they are
        // added below.
        Map<String, BleBody> data = new HashMap<>();

        {
            String value = options.getCaptureMode();
            if (value != null) {
                // The mode name is looked up in the table and the entry's one-byte code becomes a
                // one-byte payload.
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.CaptureMode.nameOf(value).getValue());
                BleBody body = new BleBody(Characteristic.CAPTURE_MODE_CHARA_UUID, bytes);
                data.put(Characteristic.CAPTURE_MODE_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Integer value = options.getExposureProgram();
            if (value != null) {
                // byteValue keeps only the low 8 bits before the lookup, so 300 would be looked up
                // as 44.
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.ExposureProgram.valueOf(value.byteValue()).getValue());
                BleBody body = new BleBody(Characteristic.EXPOSURE_PROGRAM_CHARA_UUID, bytes);
                data.put(Characteristic.EXPOSURE_PROGRAM_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Integer value = options.getIso();
            if (value != null) {
                // The ISO number is matched against the table's ids, and the entry's short code,
                // not the ISO number itself, is what gets written.
                short id = OptionsTable.Iso.idOf(value).getValue();
                byte[] bytes = ParseByteArray.fromShort(id);
                BleBody body = new BleBody(Characteristic.ISO_CHARA_UUID, bytes);
                data.put(Characteristic.ISO_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Double value = options.getShutterSpeed();
            if (value != null) {
                // The shutter speed is matched as a double id; the payload is the entry's one-byte
                // code.
                byte id = OptionsTable.ShutterSpeed.idOf(value).getValue();
                byte[] bytes = ParseByteArray.fromByte(id);
                BleBody body = new BleBody(Characteristic.SHUTTER_SPEED_CHARA_UUID, bytes);
                data.put(Characteristic.SHUTTER_SPEED_CHARA_UUID.getUuid(), body);
            }
        }
        {
            String whiteBalanceValue = options.getWhiteBalance();
            if (whiteBalanceValue != null) {
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.WhiteBalance.nameOf(whiteBalanceValue).getValue());
                BleBody body = new BleBody(Characteristic.WHITE_BALANCE_CHARA_UUID, bytes);
                data.put(Characteristic.WHITE_BALANCE_CHARA_UUID.getUuid(), body);

                Integer colorTemperatureValue = options.getColorTemperature();
                // The color-temperature entry is added only when white balance names the
                // COLOR_TEMPERATURE entry and a temperature is set; with any other white balance a
                // set temperature is dropped.
                if (OptionsTable.WhiteBalance.nameOf(whiteBalanceValue).equals(OptionsTable.WhiteBalance.COLOR_TEMPERATURE) && colorTemperatureValue != null) {
                    // Unboxed, then narrowed to 16 bits before the table lookup, so 40000 would
                    // become -25536.
                    bytes = ParseByteArray.fromShort(OptionsTable.ColorTemperature.valueOf((short) (int) colorTemperatureValue).getValue());
                    body = new BleBody(Characteristic.COLOR_TEMPERATURE_CHARA_UUID, bytes);
                    data.put(Characteristic.COLOR_TEMPERATURE_CHARA_UUID.getUuid(), body);
                }
            }
        }
        {
            Double value = options.getExposureCompensation();
            if (value != null) {
                byte id = OptionsTable.ExposureCompensation.idOf(value).getValue();
                byte[] bytes = ParseByteArray.fromByte(id);
                BleBody body = new BleBody(Characteristic.EXPOSURE_COMPENSATION_CHARA_UUID, bytes);
                data.put(Characteristic.EXPOSURE_COMPENSATION_CHARA_UUID.getUuid(), body);
            }
        }
        {
            String value = options.getFilter();
            if (value != null) {
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.Filter.nameOf(value).getValue());
                BleBody body = new BleBody(Characteristic.FILTER_CHARA_UUID, bytes);
                data.put(Characteristic.FILTER_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Date value = options.getDateTimeZone();
            if (value != null) {
                // The date's byte layout comes from ParseByteArray.fromDate; bleBodyToOptions
                // reads this characteristic as a two-byte year followed by five one-byte fields.
                byte[] bytes = ParseByteArray.fromDate(value);
                BleBody body = new BleBody(Characteristic.DATE_TIME_ZONE_CHARA_UUID, bytes);
                data.put(Characteristic.DATE_TIME_ZONE_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Integer value = options.getCaptureNumber();
            if (value != null) {
                // Narrowed to a short, so 70000 would be sent as 4464; bleBodyToOptions reads this
                // characteristic back with getShort.
                byte[] bytes = ParseByteArray.fromShort(value.shortValue());
                BleBody body = new BleBody(Characteristic.CAPTURE_NUMBER_CHARA_UUID, bytes);
                data.put(Characteristic.CAPTURE_NUMBER_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Integer value = options.getCaptureInterval();
            if (value != null) {
                byte[] bytes = ParseByteArray.fromShort(value.shortValue());
                BleBody body = new BleBody(Characteristic.CAPTURE_INTERVAL_CHARA_UUID, bytes);
                data.put(Characteristic.CAPTURE_INTERVAL_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Integer exposureDelayValue = options.getExposureDelay();
            if (exposureDelayValue != null) {
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.ExposureDelay.valueOf((int) exposureDelayValue).getValue());
                BleBody body = new BleBody(Characteristic.EXPOSURE_DELAY_CHARA_UUID, bytes);
                data.put(Characteristic.EXPOSURE_DELAY_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Integer value = options.getShutterVolume();
            if (value != null) {
                // Goes through fromInt, unlike the byte and short options around it.
                byte[] bytes = ParseByteArray.fromInt(value);
                BleBody body = new BleBody(Characteristic.VOLUME_CHARA_UUID, bytes);
                data.put(Characteristic.VOLUME_CHARA_UUID.getUuid(), body);
            }
        }
        {
            GpsInfo gpsInfoValue = options.getGpsInfo();
            if (gpsInfoValue != null) {
                byte[] bytes = ParseByteArray.fromGpsInfo(gpsInfoValue);
                BleBody body = new BleBody(Characteristic.GPS_INFORMATION_CHARA_UUID, bytes);
                data.put(Characteristic.GPS_INFORMATION_CHARA_UUID.getUuid(), body);
            }
        }
        {
            String bluetoothPowerValue = options.getBluetoothPower();
            if (bluetoothPowerValue != null) {
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.BluetoothPowerStatus.nameOf(bluetoothPowerValue).getValue());
                BleBody body = new BleBody(Characteristic.BLUETOOTH_POWER_STATUS_CHARA_UUID, bytes);
                data.put(Characteristic.BLUETOOTH_POWER_STATUS_CHARA_UUID.getUuid(), body);
            }
        }
        {
            Integer maxRecordableTimeValue = options.getMaxRecordableTime();
            if (maxRecordableTimeValue != null) {
                // Narrowed to a short, matching the getShort read for this characteristic in
                // bleBodyToOptions.
                byte[] bytes = ParseByteArray.fromShort(maxRecordableTimeValue.shortValue());
                BleBody body = new BleBody(Characteristic.MAX_RECORDABLE_TIME_CHARA_UUID, bytes);
                data.put(Characteristic.MAX_RECORDABLE_TIME_CHARA_UUID.getUuid(), body);
            }
        }
        {
            FileFormat fileFormatValue = options.getFileFormat();
            if (fileFormatValue != null) {
                Integer width = fileFormatValue.getWidth();
                // Skipped when no width is set; the codec may be null and is passed to the lookup
                // together with the width.
                if (width != null) {
                    String codec = fileFormatValue.getCodec();
                    byte[] bytes = ParseByteArray.fromByte(OptionsTable.FileFormat.nameOf(width, codec).getValue());
                    BleBody body = new BleBody(Characteristic.FILE_FORMAT_CHARA_UUID, bytes);
                    data.put(Characteristic.FILE_FORMAT_CHARA_UUID.getUuid(), body);
                }
            }
        }
        {
            String gainValue = options.getGain();
            if (gainValue != null) {
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.Gain.nameOf(gainValue).getValue());
                BleBody body = new BleBody(Characteristic.GAIN_CHARA_UUID, bytes);
                data.put(Characteristic.GAIN_CHARA_UUID.getUuid(), body);
            }
        }
        {
            String value = options.getVideoStitching();
            if (value != null) {
                byte[] bytes = ParseByteArray.fromByte(OptionsTable.VideoStitching.nameOf(value).getValue());
                BleBody body = new BleBody(Characteristic.VIDEO_STITCHING_CHARA_UUID, bytes);
                data.put(Characteristic.VIDEO_STITCHING_CHARA_UUID.getUuid(), body);
            }
        }
        {
            AutoBracket value = options.getAutoBracket();
            if (value != null) {
                // The entity supplies its payload already built, so it is placed into the body
                // without conversion.
                byte[] bytes = value.getValueArray();
                BleBody body = new BleBody(Characteristic.AUTO_BRACKET_CHARA_UUID, bytes);
                data.put(Characteristic.AUTO_BRACKET_CHARA_UUID.getUuid(), body);
            }
        }

        return data;
    }

    /**
     * Decodes one characteristic's payload and writes the result into recieveOptions, returning
     * that same object so repeated calls accumulate fields. A body shorter than the field read
     * makes ByteBuffer throw BufferUnderflowException, and an empty body fails on the first get.
     * For table-backed fields, a code with no entry (valueOf returning null) leaves that option as
     * it was.
     */
    public static Options bleBodyToOptions(Options recieveOptions, Characteristic uuid, byte[] body) {
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        // No copy is made: options and recieveOptions are the same object, so the caller's
        // instance is changed in place.
        Options options = recieveOptions;

        Log.d(TAG, "----bleBodyToOptions----");
        switch (uuid) {
            case CAPTURE_MODE_CHARA_UUID: {
                // Only the first byte counts; any further bytes in the body are ignored.
                OptionsTable.CaptureMode mode = OptionsTable.CaptureMode.valueOf(buffer.get());
                if (mode != null) {
                    options.setCaptureMode(mode.getName());
                    Log.d(TAG, mode.getName() + " : " + mode.getValue());
                }
                break;
            }
            case EXPOSURE_PROGRAM_CHARA_UUID: {
                OptionsTable.ExposureProgram program = OptionsTable.ExposureProgram.valueOf(buffer.get());
                if (program != null) {
                    // The table entry's byte code widened to int is stored, the inverse of the
                    // byteValue narrowing in optionsToBleBody.
                    options.setExposureProgram((int) program.getValue());
                    Log.d(TAG, program.getName() + " : " + program.getValue());
                }
                break;
            }
            case EXPOSURE_COMPENSATION_CHARA_UUID: {
                OptionsTable.ExposureCompensation compensation = OptionsTable.ExposureCompensation.valueOf(buffer.get());
                if (compensation != null) {
                    // The table's double id goes into options, mirroring the idOf lookup used when
                    // encoding.
                    options.setExposureCompensation(compensation.getId());
                    Log.d(TAG, compensation.getName() + " : " + compensation.getId());
                }
                break;
            }
            case ISO_CHARA_UUID: {
                // Two bytes, little-endian, as optionsToBleBody writes them.
                short isoId = buffer.getShort();
                // The table id (the ISO number) goes into options rather than the two-byte code
                // read from the body.
                OptionsTable.Iso isoItem = OptionsTable.Iso.valueOf(isoId);
                if (isoItem != null) {
                    options.setIso(isoItem.getId());
                    Log.d(TAG, isoItem.getName() + " : " + isoItem.getId());
                }
                break;
            }
            case SHUTTER_SPEED_CHARA_UUID: {
                OptionsTable.ShutterSpeed speed = OptionsTable.ShutterSpeed.valueOf(buffer.get());
                if (speed != null) {
                    options.setShutterSpeed(speed.getId());
                    Log.d(TAG, speed.getName() + " : " + speed.getId());
                }
                break;
            }
            case WHITE_BALANCE_CHARA_UUID: {
                OptionsTable.WhiteBalance balance = OptionsTable.WhiteBalance.valueOf(buffer.get());
                if (balance != null) {
                    options.setWhiteBalance(balance.getName());
                    Log.d(TAG, balance.getName() + " : " + balance.getValue());
                }
                break;
            }
            case DATE_TIME_ZONE_CHARA_UUID: {
                // The year is a little-endian short, low byte first; month, day, hour, minute and
                // second follow as one signed byte each.
                int year = buffer.getShort();
                int month = buffer.get();
                int day = buffer.get();
                int hour = buffer.get();
                int min = buffer.get();
                int sec = buffer.get();

                // Assigned in the finally block, so it holds the formatted string whether or not
                // the encoding step in the try throws.
                String onlyDate;

                try {
                    String dateTimeZone = new String(buffer.array(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG, e.getMessage());
                } finally {
                    // Zero-padded so that the fixed-width "yyyyMMdd" pattern can parse it
                    onlyDate = String.format("%04d%02d%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
                }

                // SimpleDateFormat is lenient by default and parses in the device's default time
                // zone, so an out-of-range field such as month 13 rolls over into the next year
                // instead of failing.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                Date date = null;

                try {
                    // When parsing throws, setDateTimeZone is not reached and options keep
                    // whatever date they already held.
                    date = df.parse(onlyDate);
                    options.setDateTimeZone(date);
                } catch (ParseException e) {
                    Log.d(TAG, e.getMessage());
                }
                break;
            }
            case EXPOSURE_DELAY_CHARA_UUID: {
                OptionsTable.ExposureDelay exposureDelay = OptionsTable.ExposureDelay.valueOf(buffer.get());
                if (exposureDelay != null) {
                    Log.d(TAG, "EXPOSURE_DELAY_CHARA_UUID:" + exposureDelay.getValue());
                    options.setExposureDelay((int) exposureDelay.getValue());
                }
                break;
            }
            case VOLUME_CHARA_UUID: {
                // One signed byte is read and any bytes after it are ignored.
                int value = buffer.get();
                Log.d(TAG, "VOLUME_CHARA_UUID:" + value);
                options.setShutterVolume(value);
                break;
            }
            case REMAINING_PICTURES_CHARA_UUID: {
                // The short is sign-extended to int before being stored.
                int remainingNumber = buffer.getShort();
                Log.d(TAG, "REMAINING_PICTURES_CHARA_UUID:" + remainingNumber);
                options.setRemainingPictures(remainingNumber);
                break;
            }
            case REMAINING_VIDEO_SECONDS_CHARA_UUID: {
                // The short is widened to int with its sign kept before it is stored.
                short remainingSeconds = buffer.getShort();
                Log.d(TAG, "REMAINING_VIDEO_SECONDS_CHARA_UUID:" + remainingSeconds);
                options.setRemainingVideos((int) remainingSeconds);
                break;
            }
            case CAPTURE_NUMBER_CHARA_UUID: {
                int captureValue = buffer.getShort();
                Log.d(TAG, "CAPTURE_NUMBER_CHARA_UUID:" + captureValue);
                options.setCaptureNumber(captureValue);
                break;
            }
            case SSID_CHARA_UUID: {
                // The whole body becomes the SSID, decoded with the platform default charset,
                // which is UTF-8 on Android.
                String ssidValue = new String(body);
                Log.d(TAG, "SSID_CHARA_UUID:" + ssidValue);
                options.setSsid(ssidValue);
                break;
            }
            case SLEEP_DELAY_CHARA_UUID: {
                // Four little-endian bytes; a body shorter than four bytes throws
                // BufferUnderflowException.
                int sleepDelayValue = buffer.getInt();
                Log.d(TAG, "SLEEP_DELAY_CHARA_UUID:" + sleepDelayValue);
                options.setSleepDelay(sleepDelayValue);
                break;
            }
            case OFF_DELAY_CHARA_UUID: {
                // Same four-byte little-endian layout as the sleep delay.
                int offDelayValue = buffer.getInt();
                Log.d(TAG, "OFF_DELAY_CHARA_UUID:" + offDelayValue);
                options.setOffDelay(offDelayValue);
                break;
            }
            case BLUETOOTH_POWER_STATUS_CHARA_UUID: {
                OptionsTable.BluetoothPowerStatus status = OptionsTable.BluetoothPowerStatus.valueOf(buffer.get());
                if (status != null) {
                    Log.d(TAG, "EXPOSURE_DELAY_CHARA_UUID:" + status.getName());
                    // The table entry's name, not its byte code, is stored as the option.
                    options.setBluetoothPower(status.getName());
                }
                break;
            }
            case MAX_RECORDABLE_TIME_CHARA_UUID: {
                short recordableTime = buffer.getShort();
                Log.d(TAG, "MAX_RECORDABLE_TIME_CHARA_UUID:" + recordableTime);
                options.setMaxRecordableTime((int) recordableTime);
                break;
            }
            case FILE_FORMAT_CHARA_UUID: {
                OptionsTable.FileFormat format = OptionsTable.FileFormat.valueOf(buffer.get());
                if (format != null) {
                    // A new FileFormat is built from the table entry's type, width, height and
                    // codec, replacing any format already in options.
                    FileFormat formatType = new FileFormat(format.getType(), format.getWidth(), format.getHeight(), format.getCodec());
                    options.setFileFormat(formatType);
                    Log.d(TAG, "FILE_FORMAT_CHARA_UUID:" + format.getCodec());
                }
                break;
            }
            case GAIN_CHARA_UUID: {
                OptionsTable.Gain gain = OptionsTable.Gain.valueOf(buffer.get());
                if (gain != null) {
                    // Gain and video stitching store the entry's web API string rather than its
                    // table name.
                    Log.d(TAG, "GAIN_CHARA_UUID:" + gain.getWebApiValue());
                    options.setGain(gain.getWebApiValue());
                }
                break;
            }
            case VIDEO_STITCHING_CHARA_UUID: {
                OptionsTable.VideoStitching videoStitching = OptionsTable.VideoStitching.valueOf(buffer.get());
                if (videoStitching != null) {
                    Log.d(TAG, "VIDEO_STITCHING_CHARA_UUID:" + videoStitching.getWebApiValue());
                    options.setVideoStitching(videoStitching.getWebApiValue());
                }
                break;
            }
            default: {
                // Characteristics with no branch here, such as the color-temperature and
                // capture-interval ones, are only logged and leave options unchanged.
                Log.d(TAG, "undefined UUID:" + uuid.toString());
                break;
            }
        }

        Log.d(TAG, "-----------------------");

        return options;
    }

    /**
     * Decodes one application characteristic into recieveApplications in place; nothing is
     * returned, so the caller reads the results from the object it passed.
     */
    public static void bleBodyToApplications(Applications recieveApplications, Characteristic uuid, byte[] body) {
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        Applications applications = recieveApplications;

        Log.d(TAG, "----bleBodyToApplications----");

        switch (uuid) {
            case APPLICATION_INFORMATION_CHARA_UUID: {
                // Layout: three length bytes, then package name, application name and version back
                // to back, then one type byte. With lengths 3, 2 and 1 the strings sit at offsets
                // 3–5, 6–7 and 8, and the type byte is at 9. Lengths are signed bytes, so a value
                // of 0x80 or more is negative and the array allocation below throws
                // NegativeArraySizeException.
                int packageNameLength = buffer.get();
                int applicationNameLength = buffer.get();
                int versionLength = buffer.get();

                byte[] packageNameByte = new byte[packageNameLength];
                buffer.get(packageNameByte);
                String packageName = new String(packageNameByte);

                byte[] applicationNameByte = new byte[applicationNameLength];
                buffer.get(applicationNameByte);
                String applicationName = new String(applicationNameByte);

                byte[] versionByte = new byte[versionLength];
                buffer.get(versionByte);
                String version = new String(versionByte);

                int typeByte = buffer.get();
                // The raw type byte is mapped to its table entry and stored as that entry's string
                // value.
                String type = ApplicationsTable.Type.keyOf(typeByte).getValue();

                // Setters run only after every read has succeeded, so a short body throws before
                // anything on applications is changed.
                applications.setPackageName(packageName);
                applications.setApplicationName(applicationName);
                applications.setVersion(version);
                applications.setType(type);

                break;
            }
            case APPLICATION_STATUS_CHARA_UUID: {
                // Four flag bytes, where any non-zero value counts as true, followed by a length
                // byte and that many bytes of boot options; for example 01 00 01 00 02 followed by
                // two bytes means running, not foreground, boot, not force, with a two-byte option
                // string.
                boolean isRunning = buffer.get() == 0x00 ? false : true;
                boolean isForeground = buffer.get() == 0x00 ? false : true;
                boolean isBoot = buffer.get() == 0x00 ? false : true;
                boolean isForce = buffer.get() == 0x00 ? false : true;
                int bootOptionLength = buffer.get();

                byte[] bootOptionByte = new byte[bootOptionLength];
                buffer.get(bootOptionByte);
                String bootOption = new String(bootOptionByte);

                // As above, the fields are set only after the whole payload has been read, so a
                // failed read leaves applications unchanged.
                applications.setRunning(isRunning);
                applications.setForeground(isForeground);
                applications.setBoot(isBoot);
                applications.setForce(isForce);
                applications.setBootOptions(bootOption);

                break;
            }
            default: {
                Log.d(TAG, "undefined UUID:" + uuid.toString());
            }
        }

        Log.d(TAG, "-----------------------");
    }

    /**
     * Reads a count byte followed by that many one-byte error codes and maps each code through
     * ErrorTable.CameraError.keyOf, keeping payload order. A count of zero gives an empty list. A
     * count byte of 0x80 or above is negative, so the loop does not run and the list is also
     * empty.
     */
    public static List<ErrorTable.CameraError> bleBodyToCameraError(byte[] body) {
        List<ErrorTable.CameraError> errorList = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);

        Log.d(TAG, "----bleBodyToCameraError----");

        int numberErrors = buffer.get();
        for(int i = 0; i < numberErrors; i++) {
            byte error = buffer.get();
            ErrorTable.CameraError err = ErrorTable.CameraError.keyOf(error);
            errorList.add(err);

            Log.d(TAG, err.getValue());
        }

        Log.d(TAG, "-----------------------");

        return errorList;
    }

    /**
     * Turns each requested option name into a request for its characteristic, following the order
     * of names. Names with no case are skipped without a log, and a repeated name produces a
     * repeated request. names must be non-null for the loop to start.
     */
    public static List<BleBody> optionNamesToBleBody(OptionNames names) {
        List<BleBody> data = new ArrayList<>();

        for (String i : names) {
            switch (i) {
                case "captureMode": {
                    // The body is null because only the characteristic is needed to request the
                    // value.
                    BleBody body = new BleBody(Characteristic.CAPTURE_MODE_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "captureInterval": {
                    BleBody body = new BleBody(Characteristic.CAPTURE_INTERVAL_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "captureNumber": {
                    BleBody body = new BleBody(Characteristic.CAPTURE_NUMBER_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "exposureProgram": {
                    BleBody body = new BleBody(Characteristic.EXPOSURE_PROGRAM_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "iso": {
                    BleBody body = new BleBody(Characteristic.ISO_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "shutterSpeed": {
                    BleBody body = new BleBody(Characteristic.SHUTTER_SPEED_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "whiteBalance": {
                    BleBody body = new BleBody(Characteristic.WHITE_BALANCE_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "_colorTemperature": {
                    BleBody body = new BleBody(Characteristic.COLOR_TEMPERATURE_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "exposureDelay": {
                    BleBody body = new BleBody(Characteristic.EXPOSURE_DELAY_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                // Maps to the same characteristic as "exposureDelay", so asking for both names
                // yields two requests for one characteristic.
                case "_latestEnabledExposureDelayTime": {
                    BleBody body = new BleBody(Characteristic.EXPOSURE_DELAY_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "_shutterVolume": {
                    BleBody body = new BleBody(Characteristic.VOLUME_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "sleepDelay": {
                    BleBody body = new BleBody(Characteristic.SLEEP_DELAY_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "remainingPictures": {
                    BleBody body = new BleBody(Characteristic.REMAINING_PICTURES_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "remainingVideoSeconds": {
                    BleBody body = new BleBody(Characteristic.REMAINING_VIDEO_SECONDS_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "_bluetoothPower": {
                    BleBody body = new BleBody(Characteristic.BLUETOOTH_POWER_STATUS_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "_maxRecordableTime": {
                    BleBody body = new BleBody(Characteristic.MAX_RECORDABLE_TIME_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "fileFormat": {
                    BleBody body = new BleBody(Characteristic.FILE_FORMAT_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "_gain": {
                    BleBody body = new BleBody(Characteristic.GAIN_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "dateTimeZone": {
                    BleBody body = new BleBody(Characteristic.DATE_TIME_ZONE_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
                case "videoStitching": {
                    BleBody body = new BleBody(Characteristic.VIDEO_STITCHING_CHARA_UUID, null);
                    data.add(body);
                    break;
                }
            }
        }

        return data;
    }

    /**
     * Returns the four device-information characteristics in a fixed order: manufacturer, model,
     * serial number, firmware revision. Each one received is decoded by bleBodyToInfo.
     */
    public static List<BleBody> infoToBleBody() {
        List<BleBody> infoList = new ArrayList<>();

        BleBody manufacturerBody = new BleBody(Characteristic.MANUFACTURER_NAME_STRING_CHARA_UUID, null);
        infoList.add(manufacturerBody);

        BleBody modelBody = new BleBody(Characteristic.MODEL_NUMBER_STRING_CHARA_UUID, null);
        infoList.add(modelBody);

        BleBody serialBody = new BleBody(Characteristic.SERIAL_NUMBER_STRING_CHARA_UUID, null);
        infoList.add(serialBody);

        BleBody firmwareRevisionBody = new BleBody(Characteristic.FIRMWARE_REVISION_STRING_CHARA_UUID, null);
        infoList.add(firmwareRevisionBody);

        return infoList;
    }

    /**
     * Stores the whole body, decoded with the platform default charset, in the field matching the
     * characteristic and returns the same infoBody. Any other characteristic leaves infoBody
     * unchanged and is not logged.
     */
    public static InfoResponseBody bleBodyToInfo(InfoResponseBody infoBody, Characteristic uuid, byte[] body) {
        switch (uuid) {
            case MANUFACTURER_NAME_STRING_CHARA_UUID: {
                infoBody.setManufacturer(new String(body));
                break;
            }
            case MODEL_NUMBER_STRING_CHARA_UUID: {
                infoBody.setModel(new String(body));
                break;
            }
            case SERIAL_NUMBER_STRING_CHARA_UUID: {
                infoBody.setSerialNumber(new String(body));
                break;
            }
            case FIRMWARE_REVISION_STRING_CHARA_UUID: {
                infoBody.setFirmwareVersion(new String(body));
                break;
            }
        }

        return infoBody;
    }

    /**
     * Decodes one state characteristic into the State held by stateBody. That state must be
     * non-null, since each branch calls its setters directly.
     */
    public static StateResponseBody bleBodyToState(StateResponseBody stateBody, Characteristic uuid, byte[] body) {
        State state = stateBody.getState();
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);

        Log.d(TAG, "----bleBodyToState----");
        switch (uuid) {
            case BATTERY_LEVEL_CHARA_UUID: {
                // The byte code is looked up in the battery-level table, and the entry's id is
                // what gets stored.
                StateTable.BatteryLevel batteryLevel = StateTable.BatteryLevel.valueOf(buffer.get());
                if (batteryLevel != null) {
                    state.setBatteryLevel(batteryLevel.getId());
                    Log.d(TAG, "BATTERY_LEVEL_CHARA_UUID:" + batteryLevel.getName() + " : " + batteryLevel.getValue());
                }
                break;
            }
            case TAKE_PICTURE_CHARA_UUID: {
                byte executeId = buffer.get();
                ExecuteTable.TakePicture executeTakePicture = ExecuteTable.TakePicture.valueOf(executeId);

                // The execute byte goes through a chain of lookups: it selects a TakePicture
                // entry, that entry's name selects a CaptureStatus, and the CaptureStatus name is
                // stored.
                state.setCaptureStatus(StateTable.CaptureStatus.getStatus(executeTakePicture.getName()).getName());

                Log.d(TAG, "TAKE_PICTURE_CHARA_UUID:" + executeTakePicture.getName());
                break;
            }
            case CONTINUOUS_SHOOTING_CHARA_UUID: {
                // Continuous shooting, and countdown below, may change the capture status only
                // while it is still IDLE. When a caller decodes in the order stateToBleBody lists,
                // a non-idle status from the take-picture characteristic therefore wins.
                if (StateTable.CaptureStatus.IDLE.getName().equals(state.getCaptureStatus())) {
                    // The byte is read only inside the check; when the status is not IDLE the body
                    // is not read at all.
                    byte executeId = buffer.get();
                    ExecuteTable.ContinuousShooting executeContinuousShooting = ExecuteTable.ContinuousShooting.valueOf(executeId);

                    state.setCaptureStatus(StateTable.CaptureStatus.getStatus(executeContinuousShooting.getName()).getName());

                    Log.d(TAG, "CONTINUOUS_SHOOTING_CHARA_UUID:" + executeContinuousShooting.getName());
                }
                break;
            }
            case COUNTDOWN_STATUS_CHARA_UUID: {
                if (StateTable.CaptureStatus.IDLE.getName().equals(state.getCaptureStatus())) {
                    byte executeByte = buffer.get();

                    ExecuteTable.CountdownStatus countdownStatus = ExecuteTable.CountdownStatus.valueOf(executeByte);

                    state.setCaptureStatus(StateTable.CaptureStatus.getStatus(countdownStatus.getName()).getName());

                    Log.d(TAG, "COUNTDOWN_STATUS_CHARA_UUID:" + countdownStatus.getName());
                }
                break;
            }
            case RECORDED_TIME_CHARA_UUID: {
                // Seconds in two bytes, little-endian, as the other times the camera sends.
                short value = buffer.getShort();
                // Stored as read, a signed 16-bit count.
                state.setRecordedTime(value);

                Log.d(TAG, "RECORDED_TIME_CHARA_UUID:" + value);
                break;
            }
            case RECORDABLE_TIME_CHARA_UUID: {
                short value = buffer.getShort();
                state.setRecordableTime(value);

                Log.d(TAG, "RECORDABLE_TIME_CHARA_UUID:" + value);
                break;
            }
            case BATTERY_STATUS_CHARA_UUID:{
                StateTable.BatteryState batteryState  = StateTable.BatteryState.valueOf(buffer.get());
                if(batteryState != null) {
                    state.setBatteryState(batteryState.getName());
                    Log.d(TAG, "CHARGING_STATUS_CHARA_UUID:" + batteryState.getName() + " : " + batteryState.getValue());
                }
                break;
            }
            case CAMERA_ERROR_CHARA_UUID: {
                StateTable.CameraError cameraError  = StateTable.CameraError.valueOf(buffer.get());
                if(cameraError != null) {
                    // Replaces any stored errors with a one-element array holding just this
                    // error's name.
                    state.setCameraError(new String[]{cameraError.getName()});
                    Log.d(TAG, "CAMERA_ERROR_CHARA_UUID:" + cameraError.getName() + " : " + cameraError.getValue());
                }
                break;
            }
            default: {
                Log.d(TAG, "undefined UUID:" + uuid.toString());
                break;
            }
        }

        Log.d(TAG, "-----------------------");

        // state is the object getState returned, already updated in place above, and it is set
        // back on stateBody before stateBody is returned.
        stateBody.setState(state);

        return stateBody;
    }

    /**
     * Lists seven state characteristics to request in a fixed order. Take picture comes before
     * continuous shooting and countdown, which matters for the IDLE checks in bleBodyToState when
     * results are decoded in this order.
     */
    public static List<BleBody> stateToBleBody() {
        List<BleBody> stateList = new ArrayList<>();

        BleBody batteryLevelBody = new BleBody(Characteristic.BATTERY_LEVEL_CHARA_UUID, null);
        stateList.add(batteryLevelBody);

        BleBody takePictureBody =  new BleBody(Characteristic.TAKE_PICTURE_CHARA_UUID, null);
        stateList.add(takePictureBody);

        BleBody continuousShootingBody =  new BleBody(Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, null);
        stateList.add(continuousShootingBody);

        BleBody countdownStatusBody =  new BleBody(Characteristic.COUNTDOWN_STATUS_CHARA_UUID, null);
        stateList.add(countdownStatusBody);

        BleBody recordedTimeBody =  new BleBody(Characteristic.RECORDED_TIME_CHARA_UUID, null);
        stateList.add(recordedTimeBody);

        BleBody recordableTimeBody= new BleBody(Characteristic.RECORDABLE_TIME_CHARA_UUID, null);
        stateList.add(recordableTimeBody);

        BleBody batteryStatusBody = new BleBody(Characteristic.BATTERY_STATUS_CHARA_UUID, null);
        stateList.add(batteryStatusBody);

        return stateList;
    }
}
