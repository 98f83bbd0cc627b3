package app.renlevo.desktop.scenes

import app.renlevo.android.model.EqualizerFilterType

/** The names the equalizer's band shapes are shown by. */
object EqualizerLabels {
    /** "Low shelf" for LOW_SHELF. */
    fun typeLabel(type: EqualizerFilterType): String = when (type) {
        EqualizerFilterType.PEAKING -> "Peaking"
        EqualizerFilterType.LOW_SHELF -> "Low shelf"
        EqualizerFilterType.HIGH_SHELF -> "High shelf"
        EqualizerFilterType.LOW_PASS -> "Low pass"
        EqualizerFilterType.HIGH_PASS -> "High pass"
    }
}
