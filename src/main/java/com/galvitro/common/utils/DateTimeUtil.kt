/*
 * Converts date-time strings between the forms the app uses: a dashed "yyyy-MM-dd HH:mm:ss", a
 * colon "yyyy:MM:dd HH:mm:ss", forms with offsets, and compact filename stamps. Each method holds
 * no state and builds its formatters per call. The change and release-date methods parse one fixed
 * pattern and reformat, throwing DateTimeParseException on mismatched input, while
 * dateTimeZoneToDateTime returns such input unchanged. Methods reading the clock use the device
 * zone or UTC.
 */
package com.galvitro.common.utils

import android.content.Context
import com.galvitro.R
import com.galvitro.thetalibrary.ThetaObject
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

object DateTimeUtil {
    private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    private const val BOX_DATE_TIME_FORMAT = "yyyy:MM:dd HH:mm:ss"

    /**
     * 3725 seconds gives "1:02:05"; hours are not padded and not wrapped at 24.
     */
    fun getTime(second: Int): String {
        val hour: Int = second / 3600
        val min: Int = second % 3600 / 60
        val sec: Int = second % 60
        return String.format("%d:%02d:%02d", hour, min, sec)
    }

    /**
     * 2 minutes 30 seconds gives "150".
     */
    fun getSecond(min: Int, sec: Int): String {
        val second = (min * 60) + sec
        return second.toString()
    }

    /**
     * The modulo discards whole hours, so 3725 gives "02:05".
     */
    fun getMin(second: Int): String {
        val min = second % 3600 / 60
        val sec = second % 60
        return String.format("%02d:%02d", min, sec)
    }

    fun getDateTime(): String {
        val format = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        return LocalDateTime.now().format(format).toString()
    }

    /**
     * Expects the dashed form that getDateTime writes, keeps only the date, and prints it with the
     * pattern from the string resource.
     */
    fun toLocalDate(context: Context, dateTime: String): String {
        val firstFormat = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        return LocalDateTime.parse(dateTime, firstFormat).toLocalDate().format(
            DateTimeFormatter.ofPattern(
                context.getString(R.string.text_locarized_date_pattern)
            )
        )
    }

    /**
     * XXX reads offsets such as "+09:00" or "Z"; LocalDateTime keeps the wall-clock time
     * unconverted, so "2020-01-02T03:04:05+09:00" becomes "2020:01:02 03:04:05".
     */
    fun changeBoxDateTime(boxDateTime: String): String {
        return LocalDateTime.parse(
            boxDateTime,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
        ).format(
            DateTimeFormatter.ofPattern(BOX_DATE_TIME_FORMAT)
        )
    }

    /**
     * Z reads offsets like "+0900"; the time is printed as written, not shifted to the device
     * zone.
     */
    fun changeMigrateDateTime(migrateDateTime: String): String {
        return ZonedDateTime.parse(
            migrateDateTime,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        ).format(
            DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        )
    }

    /**
     * X reads "Z" or offsets like "+09"; the offset is dropped, not applied.
     */
    fun changeRssDateTime(context: Context, rssDateTime: String): String {
        return LocalDateTime.parse(
            rssDateTime,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX")
        ).format(
            DateTimeFormatter.ofPattern(
                context.getString(R.string.text_date_format)
            )
        )
    }

    /**
     * "2020:01:02 03:04:05" becomes "2020-01-02 03:04:05".
     */
    fun changeDateTime(dateTime: String): String {
        return LocalDateTime.parse(
            dateTime,
            DateTimeFormatter.ofPattern(BOX_DATE_TIME_FORMAT)
        ).format(
            DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        )
    }

    /**
     * "2020-01-02 03:04:05" becomes "20200102030405".
     */
    fun changeFileDateTime(dateTime: String): String {
        return LocalDateTime.parse(
            dateTime,
            DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        ).format(
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
        )
    }

    /**
     * Epoch milliseconds are read in the device's default zone.
     */
    fun getDateAdded(dateAdded: Long): String {
        return LocalDateTime.ofInstant(
            Instant.ofEpochMilli(dateAdded),
            ZoneId.systemDefault()
        ).format(
            DateTimeFormatter.ofPattern(BOX_DATE_TIME_FORMAT)
        )
    }

    fun getGpsDate(): String {
        // With the flag set the device zone is used, otherwise UTC; xxx always prints a colon
        // offset, so UTC gives "+00:00", not "Z".
        return if (ThetaObject.isLocalDateTimeGpsInfo()) {
            ZonedDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ssxxx")
            )
        } else {
            ZonedDateTime.now(
                ZoneOffset.UTC
            ).format(
                DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ssxxx")
            )
        }
    }

    /**
     * Writes the same offset form that getZoneDateTime and dateTimeZoneToDateTime parse.
     */
    fun getDateTimeZone(): String = ZonedDateTime.now().format(
        DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ssxxx")
    )

    /**
     * The offset is read but not applied; the date prints as written, like "(2020/01/02)".
     */
    fun getLatestReleaseDate(date: String): String {
        return OffsetDateTime.parse(
            date,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssxxxxx")
        ).format(
            DateTimeFormatter.ofPattern("(yyyy/MM/dd)")
        )
    }

    /**
     * The zero-padded dashed output sorts as text in time order only when inputs share one offset.
     */
    fun getLatestReleaseDateForCompare(date: String): String {
        return OffsetDateTime.parse(
            date,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssxxxxx")
        ).format(
            DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        )
    }

    /**
     * Keeps the wall-clock time and drops the offset: "2020:01:02 03:04:05+09:00" becomes
     * "2020:01:02 03:04:05".
     */
    fun dateTimeZoneToDateTime(dateTimeZone: String): String {
        return try {
            ZonedDateTime.parse(
                dateTimeZone, DateTimeFormatter.ofPattern(
                    "yyyy:MM:dd HH:mm:ssxxx"
                )
            ).toLocalDateTime().format(
                DateTimeFormatter.ofPattern(BOX_DATE_TIME_FORMAT)
            )
        } catch (e: DateTimeParseException) {
            // Unparseable input is returned unchanged
            dateTimeZone
        }
    }

    /**
     * Throws DateTimeParseException on mismatched input.
     */
    fun getZoneDateTime(value: String): ZonedDateTime {
        return ZonedDateTime.parse(
            value, DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ssxxx")
        )
    }

    /**
     * Uses the device zone.
     */
    fun getDateTimeForFilename(): String = ZonedDateTime.now().format(
        DateTimeFormatter.ofPattern(
            "yyyyMMdd_HHmmss"
        )
    )
}
