package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.ln

data class EqualizerSettings(
    val enabled: Boolean = false,
    val preset: EqualizerPreset = EqualizerPreset.FLAT,
    val customBandsDb: List<Float> = List(10) { 0f },
    val parametric: Boolean = false,
    val frequencies: List<Float> = ISO_BANDS.map { it.toFloat() },
    val qs: List<Float> = List(10) { 1.41f },
    val preampDb: Float = 0f,
    val offInCar: Boolean = false,
    val types: List<EqualizerFilterType> = EqualizerFilterType.defaults(),
) {
    /** True when enabled, unless [offInCar] is set and [inCarZone] is true. */
    fun isEnabledFor(inCarZone: Boolean): Boolean = enabled && !(offInCar && inCarZone)

    /** Active per-band gain in dB, based on preset or custom baseline. */
    fun getBandGains(): List<Float> = if (preset == EqualizerPreset.CUSTOM) customBandsDb else preset.gains()

    /** Filter types per band; the defaults unless parametric with exactly 10 types. */
    fun getEffectiveTypes(): List<EqualizerFilterType> =
        if (parametric && types.size == 10) types else EqualizerFilterType.defaults()

    /** Reset PEQ params without erasing the preset or master gains. */
    fun reset(): EqualizerSettings = copy(
        frequencies = ISO_BANDS.map { it.toFloat() },
        qs = List(10) { 1.41f },
        types = EqualizerFilterType.defaults(),
    )

    /** Compute the cumulative gain in dB at every ISO band frequency. */
    fun computeBandGains(): List<Float> {
        val base = getBandGains()
        // Non-parametric gains are returned as they are, without the ±12 dB clamp.
        if (!parametric) return base

        val types = getEffectiveTypes()
        val cumulative = MutableList(ISO_BANDS.size) { 2f * 0f }
        val bandHasGain = MutableList(ISO_BANDS.size) { false }

        // Each peaking band hands its gain to the ISO band nearest on a log scale; the largest magnitude wins
        for (i in base.indices) {
            // Bands without a type count as peaking.
            val t = types.getOrElse(i) { EqualizerFilterType.PEAKING }
            if (t != EqualizerFilterType.PEAKING) continue
            val f = frequencies.getOrNull(i) ?: continue
            // Example: a peaking band at 40 Hz maps to 32 Hz, since |ln 40 − ln 32| ≈ 0.22 beats ≈
            // 0.45 for 63 Hz.
            val nearestIndex = ISO_BANDS.indices.minByOrNull { b ->
                abs(ln(f.toDouble()) - ln(ISO_BANDS[b].toDouble()))
            } ?: continue
            val g = base.getOrNull(i) ?: 0f
            // The first peaking band mapped to an ISO band always claims it, even at 0 dB; later
            // ones replace it only with a strictly larger magnitude, so ties keep the earlier
            // band.
            if (!bandHasGain[nearestIndex] || kotlin.math.abs(g) > kotlin.math.abs(cumulative[nearestIndex])) {
                cumulative[nearestIndex] = g
                bandHasGain[nearestIndex] = true
            }
        }

        // Non-peaking bands add their filter response at each ISO band
        for (i in base.indices) {
            val t = types.getOrElse(i) { EqualizerFilterType.PEAKING }
            if (t == EqualizerFilterType.PEAKING) continue
            val f = frequencies.getOrNull(i) ?: continue
            val g = base[i].toDouble()
            val q = (qs.getOrNull(i) ?: 1.41f).toDouble()
            // Responses use a fixed 48 kHz sample rate and add onto the peaking gains.
            val coeffs = BiquadFilter.design(t, f.toDouble(), g, q, 48000.0)

            for ((bIdx, bFreq) in ISO_BANDS.withIndex()) {
                val respDb = coeffs.responseDb(bFreq.toDouble(), 48000.0)
                // Non-finite responses are skipped so one degenerate filter cannot spoil a band.
                if (respDb.isFinite()) {
                    cumulative[bIdx] += respDb.toFloat()
                }
            }
        }

        // Clamp every band to ±12 dB
        return cumulative.map { it.coerceIn(-12f, 12f) }
    }

    companion object {
        val ISO_BANDS: List<Int> = listOf(
            32, 63, 125, 250, 500, 1_000, 2_000, 4_000, 8_000, 16_000,
        )
        val FREQ_RANGE = 20f..20_000f
        val Q_RANGE = 0.3f..10f
    }
}
