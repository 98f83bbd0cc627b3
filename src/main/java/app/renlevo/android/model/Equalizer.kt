/*
 * Holds the band shapes, with the tokens they are stored under, and the built-in gain curves for
 * the ten ISO bands, then turns one band into second-order filter coefficients and reads back its
 * gain in dB at any frequency. A type list restored from storage falls back to ten peaking bands
 * as soon as it is not fully valid. design takes a band's type, centre or corner frequency, gain,
 * Q and the sample rate; responseDb evaluates the resulting filter at one frequency, for example
 * to draw the curve.
 */
package app.renlevo.android.model

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The shape of one equalizer band; [token] is how it is stored. */
enum class EqualizerFilterType(val token: String) {
    PEAKING("peaking"),
    LOW_SHELF("low_shelf"),
    HIGH_SHELF("high_shelf"),
    LOW_PASS("low_pass"),
    HIGH_PASS("high_pass");

    companion object {
        /** Ten peaking bands. */
        fun defaults(): List<EqualizerFilterType> = List(10) { PEAKING }

        /** The stored tokens back as types; the defaults when there are not ten or one is unknown. */
        fun fromKeys(keys: List<String>?): List<EqualizerFilterType> {
            // The return inside map leaves fromKeys at once, so a single unknown token discards
            // the whole list: ["peaking", "shelf", …] gives the defaults.
            val types = keys?.map { key -> entries.firstOrNull { it.token == key } ?: return defaults() }
            // Null keys, or any count other than ten, also give ten peaking bands.
            return types?.takeIf { it.size == 10 } ?: defaults()
        }
    }
}

/** Built-in gain curves for the ten ISO bands (dB); CUSTOM uses the user's own. */
enum class EqualizerPreset(private val bands: List<Float>) {
    FLAT(List(10) { 0f }),
    BASS_BOOST(listOf(6f, 5f, 4f, 2f, 0f, 0f, 0f, 0f, 0f, 0f)),
    TREBLE_BOOST(listOf(0f, 0f, 0f, 0f, 0f, 1f, 2f, 4f, 5f, 6f)),
    ROCK(listOf(5f, 3f, 1f, -1f, -2f, -1f, 1f, 3f, 4f, 5f)),
    POP(listOf(-1f, 1f, 3f, 4f, 3f, 1f, -1f, -1f, 0f, 1f)),
    JAZZ(listOf(3f, 2f, 1f, 2f, -1f, -1f, 0f, 1f, 2f, 3f)),
    CLASSICAL(listOf(4f, 3f, 2f, 1f, -1f, -1f, 0f, 2f, 3f, 4f)),
    VOCAL(listOf(-2f, -1f, 0f, 2f, 4f, 4f, 3f, 1f, 0f, -1f)),
    CUSTOM(List(10) { 0f });

    fun gains(): List<Float> = bands
}

/** One second-order filter (RBJ cookbook), normalised so a0 = 1. */
class BiquadFilter private constructor(
    private val b0: Double,
    private val b1: Double,
    private val b2: Double,
    private val a1: Double,
    private val a2: Double,
) {
    /** The filter's gain in dB at [frequency]. */
    fun responseDb(frequency: Double, sampleRate: Double): Double {
        // Evaluates H = (b0 + b1·e^-jw + b2·e^-2jw) / (1 + a1·e^-jw + a2·e^-2jw), splitting each
        // term into its cosine (real) and minus-sine (imaginary) part.
        val w = 2 * PI * frequency / sampleRate
        val cos1 = cos(w)
        val cos2 = cos(2 * w)
        val sin1 = sin(w)
        val sin2 = sin(2 * w)
        val numRe = b0 + b1 * cos1 + b2 * cos2
        val numIm = -(b1 * sin1 + b2 * sin2)
        val denRe = 1 + a1 * cos1 + a2 * cos2
        val denIm = -(a1 * sin1 + a2 * sin2)
        // At a zero of the filter the magnitude is 0 and the dB value is negative infinity; a
        // low-pass at w = PI (the Nyquist frequency) gives exactly that.
        val magnitude = sqrt((numRe * numRe + numIm * numIm) / (denRe * denRe + denIm * denIm))
        return 20 * log10(magnitude)
    }

    companion object {
        fun design(type: EqualizerFilterType, frequency: Double, gainDb: Double, q: Double, sampleRate: Double): BiquadFilter {
            // a is the square root of the linear amplitude gain, hence /40: +12 dB gives a ≈
            // 1.995. The pass filters do not use it.
            val a = 10.0.pow(gainDb / 40)
            val w0 = 2 * PI * frequency / sampleRate
            val cosW = cos(w0)
            // q must be above zero for alpha to stay finite.
            val alpha = sin(w0) / (2 * q)
            val shelf = 2 * sqrt(a) * alpha
            val (b, den) = when (type) {
                // At 0 dB, a = 1, the numerator equals the denominator and the band is flat.
                EqualizerFilterType.PEAKING ->
                    doubleArrayOf(1 + alpha * a, -2 * cosW, 1 - alpha * a) to doubleArrayOf(1 + alpha / a, -2 * cosW, 1 - alpha / a)
                EqualizerFilterType.LOW_SHELF -> doubleArrayOf(
                    a * ((a + 1) - (a - 1) * cosW + shelf), 2 * a * ((a - 1) - (a + 1) * cosW), a * ((a + 1) - (a - 1) * cosW - shelf),
                ) to doubleArrayOf((a + 1) + (a - 1) * cosW + shelf, -2 * ((a - 1) + (a + 1) * cosW), (a + 1) + (a - 1) * cosW - shelf)
                EqualizerFilterType.HIGH_SHELF -> doubleArrayOf(
                    a * ((a + 1) + (a - 1) * cosW + shelf), -2 * a * ((a - 1) + (a + 1) * cosW), a * ((a + 1) + (a - 1) * cosW - shelf),
                ) to doubleArrayOf((a + 1) - (a - 1) * cosW + shelf, 2 * ((a - 1) - (a + 1) * cosW), (a + 1) - (a - 1) * cosW - shelf)
                EqualizerFilterType.LOW_PASS ->
                    doubleArrayOf((1 - cosW) / 2, 1 - cosW, (1 - cosW) / 2) to doubleArrayOf(1 + alpha, -2 * cosW, 1 - alpha)
                EqualizerFilterType.HIGH_PASS ->
                    doubleArrayOf((1 + cosW) / 2, -(1 + cosW), (1 + cosW) / 2) to doubleArrayOf(1 + alpha, -2 * cosW, 1 - alpha)
            }
            // Dividing everything by a0 leaves five coefficients; responseDb relies on this by
            // using 1 as the denominator's leading term.
            val a0 = den[0]
            return BiquadFilter(b[0] / a0, b[1] / a0, b[2] / a0, den[1] / a0, den[2] / a0)
        }
    }
}
