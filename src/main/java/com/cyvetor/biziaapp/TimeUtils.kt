package com.cyvetor.biziaapp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ==================== TIME / DATE HELPERS ====================
// All business-facing dates are calculated in the phone's local time.

private fun utcParser(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** Parse a server ISO timestamp (treated as UTC) into a java.util.Date (an absolute instant). */
fun parseServerTime(iso: String?): Date? {
    // Null or blank input returns null without attempting a parse.
    if (iso.isNullOrBlank()) return null
    // take(19) keeps only "yyyy-MM-ddTHH:mm:ss", dropping fractional seconds and any zone suffix,
    // so an offset is ignored and the text is always read as UTC. Unparseable text gives null
    // instead of throwing.
    return try { utcParser().parse(iso.take(19)) } catch (e: Exception) { null }
}

/** Local yyyy-MM-dd for a server timestamp (what date it was in YOUR timezone). */
fun localDateKey(iso: String?): String {
    // Unparseable input falls back to the raw first 10 characters, which is the server's date
    // rather than the local one. Null gives "".
    val d = parseServerTime(iso) ?: return iso.orEmpty().take(10)
    // Locale.US keeps the digits ASCII so keys compare as strings. The default zone makes the date
    // local.
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)
}

/** Local yyyy-MM for a server timestamp. */
fun localMonthKey(iso: String?): String {
    val d = parseServerTime(iso) ?: return iso.orEmpty().take(7)
    return SimpleDateFormat("yyyy-MM", Locale.US).format(d)
}

/** Local HH:mm time-of-day for a server timestamp. */
fun localTimeOf(iso: String?): String {
    // There is no raw fallback here, so unparseable input yields "".
    val d = parseServerTime(iso) ?: return ""
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(d)
}

/** Local "d MMM yyyy" pretty date for a server timestamp. */
fun localPrettyDate(iso: String?): String {
    val d = parseServerTime(iso) ?: return iso.orEmpty().take(10)
    return SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(d)
}

/** Local HH:mm for an absolute epoch-millis moment. */
fun localTimeOfMillis(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/** Today's local yyyy-MM-dd. */
fun todayKey(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** This month's local yyyy-MM. */
fun thisMonthKey(): String =
    SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

/** A local Calendar moment formatted as UTC ISO for the server. */
fun toServerTime(cal: Calendar): String {
    // The literal 'Z' is correct only because this formatter's zone is UTC.
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return fmt.format(cal.time)
}

/** Local "today 00:00:00.000" Calendar instant. */
fun localMidnightToday(): Calendar = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}

/** Local "tomorrow 00:00:00.000" Calendar instant. */
fun localStartOfTomorrow(): Calendar =
    localMidnightToday().apply { add(Calendar.DAY_OF_YEAR, 1) }
