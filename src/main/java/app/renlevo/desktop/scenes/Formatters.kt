package app.renlevo.desktop.scenes

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt

/** Small pure formatters. */
internal object Formatters {
    private val bandLabels = listOf("31", "63", "125", "250", "500", "1k", "2k", "4k", "8k", "16k")

    /**
     * "N bytes" below 1024, else binary KB/MB/GB/TB/PB rounded to tenths;
     * "0 bytes" for a negative input.
     */
    fun formatBytes(bytes: Long): String =
        when {
            bytes < 0 -> "0 bytes"
            bytes < 1024 -> "$bytes bytes"
            else -> {
                val unitSymbols = listOf("KB", "MB", "GB", "TB", "PB")
                // Starts at KB because inputs below 1024 are handled above, so 1536 bytes gives
                // 1.5 KB.
                var value = bytes / 1024.0
                var index = 0
                // The loop stops at PB, so larger values stay in PB even at 1024 or more.
                while (value >= 1024.0 && index < unitSymbols.lastIndex) {
                    value /= 1024.0
                    index++
                }
                // Rounds to tenths, so 1.96 becomes 2.0, which prints as "2 KB" with no decimal.
                val rounded = (value * 10).roundToInt() / 10.0
                val text =
                    if (rounded == rounded.toLong().toDouble()) {
                        "${rounded.toLong()} ${unitSymbols[index]}"
                    } else {
                        "$rounded ${unitSymbols[index]}"
                    }
                text
            }
        }

    /** Localized medium date and short time in the system default zone. */
    fun formatDateTime(epochMs: Long): String {
        // The formatter is built on each call and follows the default locale.
        val formatter =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(formatter)
    }

    /** Whole GiB (floor division) in a byte count. */
    fun bytesToGigabytes(bytes: Long): Long = bytes / 1_073_741_824L

    /**
     * One GiB is 2^30 bytes, so 2 gives 2_147_483_648.
     */
    fun gigabytesToBytes(gigabytes: Long): Long = gigabytes * 1_073_741_824L

    /**
     * A non-positive request gets the 5 GiB default; any other request is clamped
     * between 1 GiB and the available space (at least 1 GiB).
     */
    fun clampCacheLimit(requested: Long, availableSpace: Long): Long {
        // A request of zero or less maps to the 5 GiB default.
        val unlimited = 0L
        val minimumCacheLimit = 1_024L * 1_024L * 1_024L
        val defaultCacheLimit = 5L * 1_024L * 1_024L * 1_024L
        // 10 GiB requested with 4 GiB free gives 4 GiB. With 512 MiB free it gives 1 GiB, because
        // maxOf keeps the upper bound at or above the minimum.
        return when {
            requested <= unlimited -> defaultCacheLimit
            else -> requested.coerceIn(minimumCacheLimit, maxOf(minimumCacheLimit, availableSpace))
        }
    }

    /** One decimal place followed by " dB". */
    fun formatDecibels(dbValue: Float): String {
        // -3.46 gives "-3.5 dB"; whole values still show a decimal, as in "2.0 dB".
        val tenths = (dbValue * 10).roundToInt() / 10.0
        return "$tenths dB"
    }

    /**
     * "just now" / "x min ago" / "x hr ago" / "1 day ago" / "x days ago" for [thenMs]
     * relative to [nowMs].
     */
    fun formatRelativeTime(thenMs: Long, nowMs: Long): String {
        // Clamped at zero so a thenMs later than nowMs reads "just now".
        val elapsed = (nowMs - thenMs).coerceAtLeast(0)
        val minute = 60_000L
        val hour = 60 * minute
        val day = 24 * hour
        val minutes = elapsed / minute
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            // Hours are floored, so 90 minutes gives "1 hr ago".
            elapsed < day -> "${elapsed / hour} hr ago"
            else -> {
                // Days are floored, so 47 hours gives "1 day ago".
                val days = elapsed / day
                if (days == 1L) "1 day ago" else "$days days ago"
            }
        }
    }

    /** Total minutes as "Minutes" / "Hour(s)" / "x h y min" for sleep-timer durations. */
    fun sleepTimerLabel(minutes: Int): String =
        when {
            // 45 gives "45 Minutes", 120 gives "2 Hours" and 90 gives "1 h 30 min".
            minutes < 60 -> "$minutes Minutes"
            minutes == 60 -> "1 Hour"
            minutes % 60 == 0 -> "${minutes / 60} Hours"
            else -> "${minutes / 60} h ${minutes % 60} min"
        }
}
