package app.renlevo.android.model

/**
 * How the three bars of the "playing" glyph move: each bar bounces between a low scale and its
 * own [targets] scale in its own [durations] (milliseconds), eased by the cubic Bézier control
 * points [easingPoints] (x1, y1, x2, y2).
 */
class EqualizerSpec(
    private val easing: List<Double>,
    private val barTargets: List<Double>,
    private val barDurations: List<Long>,
) {
    fun easingPoints(): List<Double> = easing

    fun targets(): List<Double> = barTargets

    fun durations(): List<Long> = barDurations

    companion object {
        /** Three bars out of step with each other, so the glyph never looks like one pulse. */
        val Default = EqualizerSpec(
            easing = listOf(0.45, 0.0, 0.55, 1.0),
            barTargets = listOf(1.0, 0.7, 0.9),
            barDurations = listOf(420L, 560L, 480L),
        )
    }
}
