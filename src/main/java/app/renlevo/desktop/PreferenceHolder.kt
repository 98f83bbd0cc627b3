/*
 * Immutable holder of an artwork look setting, a strength and a treatment, which asks ArtworkTint
 * whether the stored look applies to a treatment.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ArtworkTint
import app.renlevo.android.model.ArtworkTreatment

data class PreferenceHolder(
    val lookRaw: String? = null,
    val strength: Double = 0.5,
    val treatment: ArtworkTreatment = ArtworkTreatment.defaultValue(),
) {
    fun matchesTreatment(candidate: ArtworkTreatment): Boolean {
        return ArtworkTint.appliesTo(candidate, lookRaw)
    }

    /**
     * Recomputed on each read.
     */
    val isTreatmentActive: Boolean
        get() = matchesTreatment(treatment)

    override fun toString(): String =
        "ArtworkLookState(lookRaw=$lookRaw, strength=$strength, treatment=$treatment)"
}
