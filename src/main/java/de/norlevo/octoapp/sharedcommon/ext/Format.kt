package de.norlevo.octoapp.sharedcommon.ext

import de.norlevo.octoapp.sharedcommon.utils.getString
import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.absoluteValue
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The number with at most [maxDecimals] decimals, trailing zeros dropped, in the user's locale.
 */
fun Number.format(maxDecimals: Int = 2): String = DecimalFormat().apply {
    maximumFractionDigits = maxDecimals
    minimumFractionDigits = 0
    isGroupingUsed = false
}.format(toDouble())

/**
 * Date and time in the user's locale; only the time when it is today.
 */
fun Instant.format(): String {
    val date = Date(toEpochMilliseconds())
    return if (isToday(date)) {
        DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
    } else {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
    }
}

private fun isToday(date: Date): Boolean {
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { time = date }
    return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
}

/**
 * Bytes as "512 B", "1.5 kB", "12.3 MB", "1.02 GB" (1 kB = 1024 B).
 */
fun Number.formatAsFileSize(): String {
    var value = toDouble()
    val units = listOf("B", "kB", "MB", "GB", "TB")
    var unit = 0
    while (value.absoluteValue >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return "${value.format(maxDecimals = if (unit == 0) 0 else if (value >= 100) 1 else 2)} ${units[unit]}"
}

/**
 * A value of 0 to 100 as "42.5%".
 */
fun Number.formatAsPercent(maxDecimals: Int = 1) = "${format(maxDecimals)}%"

/**
 * Millimetres as a length: with [metric] "850 mm" or "12.35 m", else "33.5 in" or "40.52 ft".
 */
fun Number.formatAsLength(metric: Boolean): String {
    val mm = toDouble()
    return if (metric) {
        if (mm.absoluteValue < 1000) "${mm.format(1)} mm" else "${(mm / 1000).format(2)} m"
    } else {
        val inches = mm / 25.4
        if (inches.absoluteValue < 12) "${inches.format(1)} in" else "${(inches / 12).format(2)} ft"
    }
}

/**
 * Grams as "12.3 g" or "1.25 kg".
 */
fun Number.formatAsWeight(): String {
    val grams = toDouble()
    return if (grams.absoluteValue < 1000) "${grams.format(1)} g" else "${(grams / 1000).format(2)} kg"
}

/**
 * Millimetres as a layer height, e.g. "0.2 mm".
 */
fun Number.formatAsLayerHeight() = "${format(maxDecimals = 3)} mm"

/**
 * Seconds as "1d 2h", "1h 5min", "5min 3s" or "42s": the two largest units.
 */
fun Number.formatAsSecondsDuration(): String {
    val total = toLong().coerceAtLeast(0)
    val parts = listOf(
        total / 86400 to "d",
        total % 86400 / 3600 to "h",
        total % 3600 / 60 to "min",
        total % 60 to "s",
    ).dropWhile { it.first == 0L }.take(2).filter { it.first > 0 }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" ") { "${it.first}${it.second}" } ?: "0s"
}

/**
 * The time of day that is this many seconds from now, e.g. "14:35", with [showLabel] "ETA 14:35".
 */
fun Number.formatAsSecondsEta(showLabel: Boolean = true): String {
    val eta = (Clock.System.now().toEpochMilliseconds() + toLong() * 1000).let { Instant.fromEpochMilliseconds(it) }.format()
    return if (showLabel) getString("eta_x", eta) else eta
}
