/*
 * Converts Date values to and from JSON strings made of formatted date text followed by a "+hh:mm"
 * or "-hh:mm" offset. Both directions use the device's current default-zone offset from
 * getDefaultTimeZone, so read ignores any offset that the string itself carries.
 */
package com.galvitro.lib.http.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.galvitro.lib.ThetaController;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeZoneAdapter extends TypeAdapter<Date> {
    /**
     * @param jsonWriter JsonWriter.
     * @param date       Date.
     * @throws IOException Error.
     */
    @Override
    public void write(JsonWriter jsonWriter, Date date) throws IOException {
        if (date == null) {
            jsonWriter.nullValue();
        } else {
            String dateText = ThetaController.CAPTURE_DATE_FORMAT.format(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            jsonWriter.value(dateText + getDefaultTimeZone());
        }
    }

    /**
     * @param jsonReader JsonReader.
     * @return Date.
     * @throws IOException Error.
     */
    @Override
    public Date read(JsonReader jsonReader) throws IOException {
        String dateTime = jsonReader.nextString();
        if (dateTime.isEmpty()) {
            return null;
        }
        // A limit of 6 keeps the seconds and the trailing offset together in the last element,
        // e.g. text shaped "YYYY:MM:DD hh:mm:ss+09:00" ends with "ss+09:00", whose first two
        // characters are the seconds.
        String[] dateTimeZone = dateTime.split("(:| )", 6);
        int year = Integer.valueOf(dateTimeZone[0]);
        // Calendar months count from zero, so a month field of 07 becomes 6.
        int month = Integer.valueOf(dateTimeZone[1]) - 1;
        int day = Integer.valueOf(dateTimeZone[2]);
        int hour = Integer.valueOf(dateTimeZone[3]);
        int minute = Integer.valueOf(dateTimeZone[4]);
        int second = Integer.valueOf(dateTimeZone[5].substring(0, 2));
        String timeZone = getDefaultTimeZone();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, second);
        // A zero offset becomes plain "GMT"; any other forms an id such as "GMT-03:30".
        calendar.setTimeZone(TimeZone.getTimeZone("+00:00".equals(timeZone) ? "GMT" : "GMT" + timeZone));
        return calendar.getTime();

    }

    /**
     * @return String.
     */
    private String getDefaultTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        int milliSecondsFromUtc = timeZone.getRawOffset();
        // Daylight time is judged for the current instant, not for the date being converted.
        if (timeZone.useDaylightTime() && timeZone.inDaylightTime(new Date())) {
            int dstTimeoffset = timeZone.getDSTSavings();
            milliSecondsFromUtc = milliSecondsFromUtc + dstTimeoffset;
        }
        String symbol = "+";
        if (milliSecondsFromUtc < 0) {
            symbol = "-";
        }
        milliSecondsFromUtc = Math.abs(milliSecondsFromUtc);
        // Example: -12600000 ms gives "-", then 3 whole hours and a 1800000 ms remainder, i.e. 30
        // minutes, so "-03:30".
        int timeZoneHour = milliSecondsFromUtc / (60 * 60 * 1000);
        int timeZoneMinute = milliSecondsFromUtc % (60 * 60 * 1000) / (60 * 1000);

        return symbol + String.format("%02d:%02d", timeZoneHour, timeZoneMinute);
    }

}
