/*
 * Checks the byte layouts ParseByteArray builds. Fixed-size numbers are little-endian. A date is
 * 13 bytes and carries the default time zone's offset as text. A GPS record is 38 bytes: three
 * big-endian doubles, that date and one trailing byte.
 */
package com.galvitro.lib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galvitro.lib.http.entity.GpsInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The payloads BleConnector writes to the camera's characteristics.
 */
public class ParseByteArrayTest {

    @Test
    public void numbersAreLittleEndian() {
        // 2024 is 0x07E8, so the low byte 0xE8 comes first.
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x07}, ParseByteArray.fromShort((short) 2024));
        assertArrayEquals(new byte[]{100, 0, 0, 0}, ParseByteArray.fromInt(100));
        assertArrayEquals(new byte[]{(byte) 0xFF}, ParseByteArray.fromByte((byte) -1));
    }

    @Test
    public void dateAndGpsInfoCarryTheTimeInThePhonesZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is process-wide, so it is set here and restored in finally;
        // otherwise later tests in the same JVM would run under it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Calendar c = Calendar.getInstance();
            c.set(2024, Calendar.MARCH, 5, 9, 7, 2);
            byte[] date = {(byte) 0xE8, 0x07, 3, 5, 9, 7, 2, '+', '0', '9', ':', '0', '0'};
            assertArrayEquals(date, ParseByteArray.fromDate(c.getTime()));

            byte[] gps = ParseByteArray.fromGpsInfo(new GpsInfo(35.5, 139.25, 12, c.getTime()));
            // Three doubles of 8 bytes, 13 date bytes and 1 trailing byte make 38.
            assertEquals(38, gps.length);
            // position: big-endian doubles, then the same date, then a zero byte
            ByteBuffer position = ByteBuffer.wrap(gps);
            assertEquals(35.5, position.getDouble(), 0);
            assertEquals(139.25, position.getDouble(), 0);
            assertEquals(12, position.getDouble(), 0);
            assertArrayEquals(date, Arrays.copyOfRange(gps, 24, 37));
            assertEquals(0, gps[37]);

            // zones of half an hour keep it
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // The zone text starts after the seven bytes of year, month, day, hour, minute and
            // second, and it is six characters long.
            assertEquals("+05:30", new String(ParseByteArray.fromDate(c.getTime()), 7, 6));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void disabledGpsHasNoDate() {
        // the option that turns the camera's position recording off carries no date
        byte[] gps = ParseByteArray.fromGpsInfo(GpsInfo.DISABLED_GPS);
        assertEquals(38, gps.length);
        assertEquals(65535, ByteBuffer.wrap(gps).getDouble(), 0);
        assertEquals(65535, ByteBuffer.wrap(gps, 8, 8).getDouble(), 0);
        // Bytes 24 to 37, where the date and the trailing byte sit, are all zero.
        assertArrayEquals(new byte[14], Arrays.copyOfRange(gps, 24, 38));
    }
}
