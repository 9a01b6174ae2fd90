package com.zendelix.sdk.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic

/**
 * Timestamp helpers.
 */
public object TimestampUtils {

    /**
     * A new formatter is built on every call, since SimpleDateFormat is not thread-safe. UTC and
     * the literal 'Z' keep the output zone-independent.
     */
    private fun createIso8601Formatter(includeMillis: Boolean): DateFormat {
        return SimpleDateFormat(
            if (includeMillis) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.ENGLISH
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    /**
     * Returns a [String] representation of the current UTC time as received by [Date.getTime]
     * according to the ISO 8601 standard (`yyyy-MM-dd'T'HH:mm:ss'Z'`).
     */
    @JvmOverloads
    @JvmStatic
    public fun iso8601Timestamp(
        includeMillis: Boolean = false
    ): String {
        return createIso8601Formatter(includeMillis).format(Date())
    }

    /**
     * Returns a [String] representation of the given milliseconds since Epoch in UTC
     * according to the ISO 8601 standard (`yyyy-MM-dd'T'HH:mm:ss'Z'`).
     */
    @JvmOverloads
    @JvmStatic
    public fun iso8601Timestamp(
        millis: Long,
        includeMillis: Boolean = false
    ): String {
        return createIso8601Formatter(includeMillis).format(Date(millis))
    }

    /**
     * Converts an ISO 8601 formatted timestamp to a long value (milliseconds since Epoch).
     */
    @JvmStatic
    public fun millisFromIso8601Timestamp(timestamp: String?): Long {
        // Null, or a string that parses in neither format, gives 0.
        if (timestamp == null) return 0

        // The form without millis is tried first, and a failure there falls through to the millis
        // form.
        try {
            return createIso8601Formatter(false).parse(timestamp)?.time ?: 0
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        try {
            return createIso8601Formatter(true).parse(timestamp)?.time ?: 0
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0L
    }
}
