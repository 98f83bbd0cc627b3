package app.renlevo.desktop.scenes

import app.renlevo.android.model.EqualizerPreset
import app.renlevo.android.model.EqualizerSettings

/**
 * Reducer for single-band equalizer mutations (gain change + mode change). Pure and synchronous.
 *
 * Moving any band's gain switches the preset to CUSTOM and stores the full ten-band curve, padding
 * missing bands with 0 dB. Gains are clamped to -12..12 dB; out of range indices are ignored rather
 * than clamped, so the settings come back unchanged.
 */
internal object EqualizerReducer {

    fun setBandGain(settings: EqualizerSettings, index: Int, gain: Float): EqualizerSettings {
        // An invalid index also leaves the preset untouched.
        if (index !in 0 until 10) return settings
        val current = settings.getBandGains()
        // Lists of exactly ten are reused. Other sizes are rebuilt to ten: [3, 2] becomes [3, 2,
        // 0, …, 0], and extra entries are dropped.
        val updatedBands = if (current.size == 10) {
            current
        } else {
            List(10) { current.getOrElse(it) { 0f } }
        }
        // For example, 15 becomes 12 and -20 becomes -12.
        val clampedGain = gain.coerceIn(-12f, 12f)
        val nextBands = updatedBands.toMutableList()
        nextBands[index] = clampedGain
        // The preset becomes CUSTOM even when the new gain equals the old one.
        return settings.copy(
            preset = EqualizerPreset.CUSTOM,
            customBandsDb = nextBands,
        )
    }

    fun setMode(settings: EqualizerSettings, mode: EqualizerPreset): EqualizerSettings {
        // Selecting CUSTOM copies the currently displayed curve into the custom bands.
        // Other presets just flip the flag.
        return if (mode == EqualizerPreset.CUSTOM) {
            settings.copy(
                preset = mode,
                customBandsDb = settings.getBandGains(),
            )
        } else {
            settings.copy(preset = mode)
        }
    }
}
