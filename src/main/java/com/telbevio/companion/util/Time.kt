package com.telbevio.companion.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Time helpers.
 *
 * Naive timestamps (without a zone suffix) are treated as UTC, and everything is
 * formatted in the device's default time zone.
 */
private val DAY_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.getDefault())
private val TIME_ONLY = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
private val FULL = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
private val DATE_ONLY = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.getDefault())

/**
 * Read on every call, so a change of device zone applies without restart.
 */
private val zone: ZoneId get() = ZoneId.systemDefault()

/** Parse a server ISO timestamp. Returns null if it can't be read at all. */
fun parseServerTime(iso: String?): Instant? {
    if (iso.isNullOrBlank()) return null
    val s = iso.trim()
    return try {
        // A '-' beyond index 10 lies past the "yyyy-MM-dd" date hyphens (indices 4 and 7), so it
        // marks a negative offset rather than a naive time.
        if (!s.endsWith("Z") && !s.contains('+') && s.lastIndexOf('-') <= 10) {
            // Naive — treat as UTC
            Instant.parse("${s}Z")
        } else {
            // Offset-aware (e.g. trailing Z)
            Instant.parse(s)
        }
    } catch (e: Throwable) {
        // Space-separated date and time: join with 'T' and add seconds if missing
        try {
            var padded = s.replace(' ', 'T')
            // Without a colon there is no time part, so give up.
            if (!padded.contains(':')) return null
            // A single colon means only HH:mm, so ":00" supplies the seconds.
            if (padded.count { it == ':' } == 1) padded = "$padded:00"
            Instant.parse("${padded}Z")
        } catch (_: Throwable) {
            null
        }
    }
}

/** "25.07 14:03" in the phone's zone; falls back to raw string. */
fun localDayTime(iso: String?): String =
    parseServerTime(iso)?.atZone(zone)?.format(DAY_TIME) ?: iso.orEmpty()

/** "14:03". */
fun localTime(iso: String?): String =
    parseServerTime(iso)?.atZone(zone)?.format(TIME_ONLY) ?: iso.orEmpty()

/** Relative day label: "Сегодня" / "Вчера" / "dd.MM" / "dd.MM.yyyy". */
fun localDayLabel(iso: String?): String {
    // Unlike the other formatters, an unreadable value gives an empty label, not the raw string.
    val d = parseServerTime(iso)?.atZone(zone)?.toLocalDate() ?: return ""
    val today = LocalDate.now(zone)
    return when (d) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> if (d.year == today.year) d.format(DateTimeFormatter.ofPattern("dd.MM", Locale.getDefault()))
        else d.format(DATE_ONLY)
    }
}

fun localFull(iso: String?): String =
    parseServerTime(iso)?.atZone(zone)?.format(FULL) ?: iso.orEmpty()

fun localDate(iso: String?): String =
    parseServerTime(iso)?.atZone(zone)?.format(DATE_ONLY) ?: iso.orEmpty()

// -- duration formatting ---------------------------------------------------

fun humanDuration(seconds: Double?): String {
    // Fractions are truncated and null counts as zero; negatives stay in the seconds branch.
    val total = (seconds ?: 0.0).toLong()
    if (total < 60) return "$total с"
    val mins = total / 60
    if (mins < 60) return "$mins мин"
    val hrs = mins / 60
    val remMin = mins % 60
    if (hrs < 24) {
        return if (remMin > 0) "$hrs ч $remMin мин" else "$hrs ч"
    }
    val days = hrs / 24
    val remH = hrs % 24
    // 90000 s gives 25 h, so "1 д 1 ч".
    return if (remH > 0) "$days д $remH ч" else "$days д"
}
