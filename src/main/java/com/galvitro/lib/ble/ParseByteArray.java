/*
 * Encodes Java values into byte arrays, with multi-byte primitives written in little-endian order
 * by the from* helpers. fromDate builds a 13-byte calendar block: its year comes from fromShort
 * and its zone text from OptionsTable. fromGpsInfo writes three coordinates and then embeds that
 * date block. All methods are static and keep no state, and each call returns a new array.
 */
package com.galvitro.lib.ble;

import com.galvitro.lib.ble.entity.OptionsTable;
import com.galvitro.lib.http.entity.GpsInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

public class ParseByteArray {

    private static final String TAG = "ParseByteArray";

    /**
     * Milliseconds per hour, used to turn a raw zone offset into hours.
     */
    private static final int TIMEZONE_OFFSET = 3600000;
    /**
     * Room left for the zone string at the end of the 13-byte date block.
     */
    private static final int TIMEZONE_VALUE_BYTE_SIZE = 6;

    /**
     * Fields are read in the default time zone and laid out as year (2 bytes, low first), month,
     * day, hour 0 to 23, minute and second, followed by the zone string.
     */
    public static byte[] fromDate(final Date value) {
        Calendar date = Calendar.getInstance();
        date.setTime(value);
        // Half and quarter hours are kept: +5:30 gives 5.5. The raw offset ignores daylight saving.
        double timeZone = date.getTimeZone().getRawOffset() / (double) TIMEZONE_OFFSET;
        final String tzString = OptionsTable.TimeZoneEnum.idOf(timeZone).getValue();
        byte[] tzByte = tzString.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + TIMEZONE_VALUE_BYTE_SIZE);
        buffer = buffer.put(fromShort((short) date.get(Calendar.YEAR)));
        // Calendar counts months from 0, so 1 is added and January is stored as 1.
        buffer = buffer.put((byte) (date.get(Calendar.MONTH) + 1));
        buffer = buffer.put((byte) date.get(Calendar.DATE));
        buffer = buffer.put((byte) date.get(Calendar.HOUR_OF_DAY));
        buffer = buffer.put((byte) date.get(Calendar.MINUTE));
        buffer = buffer.put((byte) date.get(Calendar.SECOND));
        // The zone string fills the last six bytes. A shorter one leaves zero padding, and a
        // longer one makes put throw BufferOverflowException.
        return buffer.put(tzByte).array();
    }

    public static byte[] fromChar(final char value) {
        return ByteBuffer.allocate(Character.BYTES).order(ByteOrder.LITTLE_ENDIAN).putChar(value).array();
    }

    public static byte[] fromShort(final short value) {
        // Low byte first: 258 (0x0102) becomes {0x02, 0x01}.
        return ByteBuffer.allocate(Short.BYTES).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    public static byte[] fromByte(final byte value) {
        return ByteBuffer.allocate(Byte.BYTES).order(ByteOrder.LITTLE_ENDIAN).put(value).array();
    }

    public static byte[] fromInt(final int value){
        return ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static byte[] fromLong(final long value){
        return ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    public static byte[] fromFloat(final float value){
        return ByteBuffer.allocate(Float.BYTES).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    public static byte[] fromDouble(final double value){
        return ByteBuffer.allocate(Double.BYTES).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
    }

    public static byte[]  fromGpsInfo(final GpsInfo value){
        // 38 bytes: three 8-byte doubles, then the 13-byte date of fromDate, then one zero byte.
        ByteBuffer buffer = ByteBuffer.allocate(Double.BYTES + Double.BYTES + Double.BYTES + Short.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES + TIMEZONE_VALUE_BYTE_SIZE + Byte.BYTES);
        // These doubles go in big-endian, the default order of a fresh ByteBuffer, not through the
        // little-endian fromDouble.
        buffer = buffer.putDouble(value.getLat());
        buffer = buffer.putDouble(value.getLng());
        buffer = buffer.putDouble(value.getAltitude());
        // DISABLED_GPS carries no date: its date bytes are left zero.
        if (value.getDateTimeZone() == null) {
            return buffer.array();
        }
        // The 24 bytes of doubles, the 13 date bytes and the trailing zero fill all 38 bytes.
        return buffer.put(fromDate(value.getDateTimeZone())).put((byte) 0).array();
    }
}
