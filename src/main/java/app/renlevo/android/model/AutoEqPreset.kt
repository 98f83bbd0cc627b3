package app.renlevo.android.model

import kotlin.math.ln

/**
 * Reads equalizer settings exported by AutoEQ: the "ParametricEQ" text (a preamp line and up to
 * ten filters, each with type, frequency, gain and Q) or the "GraphicEQ" text (gain points across
 * the spectrum, sampled at the ten ISO bands).
 */
object AutoEqPreset {
    /** The parsed settings, or the reason the text could not be read. */
    sealed interface Result {
        data class Parsed(val settings: EqualizerSettings) : Result
        data class Failed(val message: String) : Result
    }

    private val PreampLine = Regex("""^\s*Preamp:\s*(-?\d+(?:\.\d+)?)\s*dB""", RegexOption.IGNORE_CASE)
    private val FilterLine = Regex(
        """^\s*Filter\s*\d*:\s*(ON|OFF)\s+([A-Z]+)\s+Fc\s+(\d+(?:\.\d+)?)\s*Hz(?:\s+Gain\s+(-?\d+(?:\.\d+)?)\s*dB)?(?:\s+Q\s+(\d+(?:\.\d+)?))?""",
        RegexOption.IGNORE_CASE,
    )
    private val GraphicLine = Regex("""^\s*GraphicEQ:\s*(.*)$""", RegexOption.IGNORE_CASE)

    fun parse(text: String): Result {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        lines.firstNotNullOfOrNull { GraphicLine.find(it) }?.let { return parseGraphic(it.groupValues[1]) }
        val preamp = lines.firstNotNullOfOrNull { PreampLine.find(it) }?.groupValues?.get(1)?.toFloat() ?: 0f
        val filters = lines.mapNotNull { FilterLine.find(it) }.filter { it.groupValues[1].equals("ON", ignoreCase = true) }
        if (filters.isEmpty()) return Result.Failed("No filters found. Paste a ParametricEQ or GraphicEQ file from AutoEQ.")
        if (filters.size > 10) return Result.Failed("The preset has ${filters.size} filters; at most 10 can be imported.")
        val types = mutableListOf<EqualizerFilterType>()
        val frequencies = mutableListOf<Float>()
        val gains = mutableListOf<Float>()
        val qs = mutableListOf<Float>()
        for (filter in filters) {
            val code = filter.groupValues[2].uppercase()
            val type = typeOf(code) ?: return Result.Failed("Unknown filter type $code.")
            types += type
            frequencies += filter.groupValues[3].toFloat().coerceIn(EqualizerSettings.FREQ_RANGE)
            gains += (filter.groupValues[4].toFloatOrNull() ?: 0f).coerceIn(-12f, 12f)
            qs += (filter.groupValues[5].toFloatOrNull() ?: 0.71f).coerceIn(EqualizerSettings.Q_RANGE)
        }
        // Unused bands stay flat peaking filters at their ISO frequencies.
        for (band in filters.size until 10) {
            types += EqualizerFilterType.PEAKING
            frequencies += EqualizerSettings.ISO_BANDS[band].toFloat()
            gains += 0f
            qs += 1.41f
        }
        return Result.Parsed(
            EqualizerSettings(
                enabled = true,
                preset = EqualizerPreset.CUSTOM,
                customBandsDb = gains,
                parametric = true,
                frequencies = frequencies,
                qs = qs,
                preampDb = preamp,
                types = types,
            ),
        )
    }

    private fun typeOf(code: String): EqualizerFilterType? = when (code) {
        "PK", "PEQ", "PEAK" -> EqualizerFilterType.PEAKING
        "LS", "LSC", "LSQ" -> EqualizerFilterType.LOW_SHELF
        "HS", "HSC", "HSQ" -> EqualizerFilterType.HIGH_SHELF
        "LP", "LPQ" -> EqualizerFilterType.LOW_PASS
        "HP", "HPQ" -> EqualizerFilterType.HIGH_PASS
        else -> null
    }

    /** "20 -6.3; 21 -6.3; …": each ISO band takes the gain interpolated on a log-frequency scale. */
    private fun parseGraphic(body: String): Result {
        val points = body.split(';').mapNotNull { pair ->
            val parts = pair.trim().split(Regex("\\s+"))
            val f = parts.getOrNull(0)?.toFloatOrNull()
            val g = parts.getOrNull(1)?.toFloatOrNull()
            if (f != null && g != null && f > 0f) f to g else null
        }.sortedBy { it.first }
        if (points.size < 2) return Result.Failed("The GraphicEQ line has too few points.")
        val gains = EqualizerSettings.ISO_BANDS.map { band -> gainAt(points, band.toFloat()).coerceIn(-12f, 12f) }
        // The loudest boost is taken back by the preamp, as AutoEQ does, so the curve cannot clip.
        val preamp = -(gains.maxOrNull() ?: 0f).coerceAtLeast(0f)
        return Result.Parsed(EqualizerSettings(enabled = true, preset = EqualizerPreset.CUSTOM, customBandsDb = gains, preampDb = preamp))
    }

    private fun gainAt(points: List<Pair<Float, Float>>, frequency: Float): Float {
        if (frequency <= points.first().first) return points.first().second
        if (frequency >= points.last().first) return points.last().second
        val upper = points.indexOfFirst { it.first >= frequency }
        val (f1, g1) = points[upper - 1]
        val (f2, g2) = points[upper]
        val t = (ln(frequency) - ln(f1)) / (ln(f2) - ln(f1))
        return g1 + (g2 - g1) * t
    }
}
