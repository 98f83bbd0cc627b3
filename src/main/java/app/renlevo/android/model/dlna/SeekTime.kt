package app.renlevo.android.model.dlna

import java.util.Locale

/** Times as UPnP AVTransport writes them: `H+:MM:SS`, optionally with a fraction of a second. */
object SeekTime {
    private val PATTERN = Regex("""^\+?(\d+):(\d{1,2}):(\d{1,2})(?:\.(\d+)(?:/(\d+))?)?$""")

    /** [seconds] as `H:MM:SS`; the fraction is dropped and a negative or NaN value counts as 0. */
    fun format(seconds: Double): String {
        val total = if (seconds.isNaN() || seconds < 0.0) 0L else seconds.toLong()
        return String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60)
    }

    /**
     * Seconds of a `H+:MM:SS[.F+]` or `H+:MM:SS[.F0/F1]` time; null for the `NOT_IMPLEMENTED` a
     * renderer answers when it does not know, and for anything else that is not such a time.
     */
    fun parse(text: String?): Double? {
        val match = PATTERN.matchEntire(text?.trim().orEmpty()) ?: return null
        val (h, m, s, f0, f1) = match.destructured
        val whole = h.toLong() * 3600 + m.toLong() * 60 + s.toLong()
        val fraction = when {
            f0.isEmpty() -> 0.0
            // F0/F1: a count of 1/F1 parts of a second.
            f1.isNotEmpty() -> f1.toDouble().takeIf { it > 0.0 }?.let { f0.toDouble() / it } ?: 0.0
            else -> "0.$f0".toDouble()
        }
        return whole + fraction
    }
}
