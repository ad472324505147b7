/*
 * Drives BleConverter's static conversions in both directions. Options are turned into a map from
 * characteristic UUID string to BleBody for writing. Bytes read from one characteristic are merged
 * into an existing Options, StateResponseBody or Applications field by field, so a series of reads
 * builds up one entity. Multi-byte numbers in these payloads are little-endian, as the ISO, colour
 * temperature, remaining-pictures and recorded-time cases show.
 */
package com.galvitro.lib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitro.lib.ble.entity.BleBody;
import com.galvitro.lib.ble.entity.BleService;
import com.galvitro.lib.ble.entity.Characteristic;
import com.galvitro.lib.ble.entity.ErrorTable;
import com.galvitro.lib.http.entity.Applications;
import com.galvitro.lib.http.entity.Options;
import com.galvitro.lib.http.entity.State;
import com.galvitro.lib.http.entity.StateResponseBody;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BleConverter between the camera's characteristic payloads and the entities the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConverterTest {

    /**
     * Calling values() forces BleService's class initialization, so it is set up before any
     * Characteristic constant is first touched in a test.
     */
    @BeforeClass
    public static void servicesFirst() {
        // as in BleConnector, where the discovered services come before any characteristic
        BleService.values();
    }

    @Test
    public void optionsSetAreWrittenInTheirCodes() {
        Map<String, BleBody> bodies = BleConverter.optionsToBleBody(new Options().setCaptureMode("image")
                .setIso(200).setExposureCompensation(-0.3).setWhiteBalance("_colorTemperature")
                .setColorTemperature(5000).setBluetoothPower("ON"));

        // There is one body for each option set, keyed by the characteristic's UUID string.
        assertEquals(6, bodies.size());
        assertArrayEquals(new byte[]{0x00}, value(bodies, Characteristic.CAPTURE_MODE_CHARA_UUID));
        // 200 is 0x00C8, written low byte first.
        assertArrayEquals(new byte[]{(byte) 0xC8, 0x00}, value(bodies, Characteristic.ISO_CHARA_UUID));
        assertArrayEquals(new byte[]{(byte) 0xFF}, value(bodies, Characteristic.EXPOSURE_COMPENSATION_CHARA_UUID));
        assertArrayEquals(new byte[]{0x0A}, value(bodies, Characteristic.WHITE_BALANCE_CHARA_UUID));
        // 5000 is 0x1388, written low byte first.
        assertArrayEquals(new byte[]{(byte) 0x88, 0x13}, value(bodies, Characteristic.COLOR_TEMPERATURE_CHARA_UUID));
        assertArrayEquals(new byte[]{0x01}, value(bodies, Characteristic.BLUETOOTH_POWER_STATUS_CHARA_UUID));
        // a colour temperature goes only with the colour temperature white balance
        assertFalse(BleConverter.optionsToBleBody(new Options().setWhiteBalance("daylight").setColorTemperature(5000))
                .containsKey(Characteristic.COLOR_TEMPERATURE_CHARA_UUID.getUuid()));
    }

    @Test
    public void optionsReadAreSetAndUnknownCodesLeftOut() throws Exception {
        Options options = new Options();
        // 0x02 reads as video; the unknown code 0x09 that follows leaves the mode as it was rather
        // than clearing it.
        BleConverter.bleBodyToOptions(options, Characteristic.CAPTURE_MODE_CHARA_UUID, new byte[]{0x02});
        assertEquals("video", options.getCaptureMode());
        BleConverter.bleBodyToOptions(options, Characteristic.CAPTURE_MODE_CHARA_UUID, new byte[]{0x09});
        assertEquals("video", options.getCaptureMode());
        // 0x2710 is 10000, written low byte first.
        BleConverter.bleBodyToOptions(options, Characteristic.REMAINING_PICTURES_CHARA_UUID, new byte[]{0x10, 0x27});
        assertEquals(Integer.valueOf(10000), options.getRemainingPictures());
        // ISO codes take two bytes: 400 is 0x0190
        BleConverter.bleBodyToOptions(options, Characteristic.ISO_CHARA_UUID, new byte[]{(byte) 0x90, 0x01});
        assertEquals(Integer.valueOf(400), options.getIso());
        // The payload is the year 2024 as two little-endian bytes, then month, day, hour, minute
        // and second one byte each, then the zone offset as text.
        BleConverter.bleBodyToOptions(options, Characteristic.DATE_TIME_ZONE_CHARA_UUID,
                new byte[]{(byte) 0xE8, 0x07, 3, 5, 9, 7, 2, '+', '0', '9', ':', '0', '0'});
        assertEquals("2024:03:05 09:07:02", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(options.getDateTimeZone()));
    }

    @Test
    public void stateReadKeepsAShotBeforeTheIdleOfOtherStatuses() {
        StateResponseBody body = new StateResponseBody();
        // Each call sets only the fields of the state inside body that its characteristic carries,
        // so later reads add to what earlier ones set.
        BleConverter.bleBodyToState(body, Characteristic.BATTERY_LEVEL_CHARA_UUID, new byte[]{50});
        BleConverter.bleBodyToState(body, Characteristic.TAKE_PICTURE_CHARA_UUID, new byte[]{0x01});
        BleConverter.bleBodyToState(body, Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, new byte[]{0x00});
        BleConverter.bleBodyToState(body, Characteristic.BATTERY_STATUS_CHARA_UUID, new byte[]{0x01});
        BleConverter.bleBodyToState(body, Characteristic.BATTERY_STATUS_CHARA_UUID, new byte[]{0x05});

        State state = body.getState();
        assertEquals(0.67f, state.getBatteryLevel(), 0);
        // The shot started by the take-picture read survives the continuous-shooting read of 0x00
        // that came after it.
        assertEquals("shooting", state.getCaptureStatus());
        // a camera error leaves the battery as it is
        BleConverter.bleBodyToState(body, Characteristic.CAMERA_ERROR_CHARA_UUID, new byte[]{0x00});
        assertEquals("charged", state.getBatteryState());
        // The error read fills the camera-error array by name, here NO_MEMORY for code 0x00.
        assertEquals("NO_MEMORY", state.getCameraError()[0]);
        // movie times take two bytes: 300 s is 0x012C
        BleConverter.bleBodyToState(body, Characteristic.RECORDED_TIME_CHARA_UUID, new byte[]{0x2C, 0x01});
        assertEquals(300, state.getRecordedTime());

        // Once the take-picture status is cleared, the continuous-shooting code 0x03 decides the
        // capture status.
        BleConverter.bleBodyToState(body, Characteristic.TAKE_PICTURE_CHARA_UUID, new byte[]{0x00});
        BleConverter.bleBodyToState(body, Characteristic.CONTINUOUS_SHOOTING_CHARA_UUID, new byte[]{0x03});
        assertEquals("bracket shooting", state.getCaptureStatus());
    }

    @Test
    public void cameraErrorsAndApplicationsAreListed() {
        // The first byte counts the error codes that follow, one byte each: 2 codes in the first
        // case and 1 in the second.
        assertEquals(Arrays.asList(ErrorTable.CameraError.NO_MEMORY, ErrorTable.CameraError.HIGH_TEMPERATURE),
                BleConverter.bleBodyToCameraError(new byte[]{2, 0x00, 0x12}));
        assertEquals(Arrays.asList(ErrorTable.CameraError.UNEXPECTED_ERROR),
                BleConverter.bleBodyToCameraError(new byte[]{1, 0x01}));

        Applications application = new Applications();
        // The three leading bytes are the lengths of the package name, application name and
        // version strings that follow in that order: 5, 2 and 3. The last byte sets the extended
        // flag.
        BleConverter.bleBodyToApplications(application, Characteristic.APPLICATION_INFORMATION_CHARA_UUID,
                new byte[]{5, 2, 3, 'a', '.', 'b', '.', 'c', 'A', 'B', '1', '.', '0', 0x01});
        // The first three bytes give the running, foreground and boot flags as 1, 0 and 1, and the
        // payload ends with the boot options "-x".
        BleConverter.bleBodyToApplications(application, Characteristic.APPLICATION_STATUS_CHARA_UUID,
                new byte[]{1, 0, 1, 0, 2, '-', 'x'});
        assertEquals("a.b.c", application.getPackageName());
        assertEquals("AB", application.getApplicationName());
        assertEquals("1.0", application.getVersion());
        // the list of plugins keeps the extended applications
        assertTrue(application.isExtended());
        assertTrue(application.isRunning());
        assertFalse(application.isForeground());
        assertTrue(application.isBoot());
        assertEquals("-x", application.getBootOptions());
    }

    /**
     * Throws NullPointerException if no body was built for the characteristic.
     */
    private static byte[] value(Map<String, BleBody> bodies, Characteristic characteristic) {
        return bodies.get(characteristic.getUuid()).getValue();
    }
}
