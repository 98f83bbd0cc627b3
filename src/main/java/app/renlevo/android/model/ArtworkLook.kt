package app.renlevo.android.model

/** How a cover (or an artist's picture) heads its page; [key] is the stored value. */
enum class ArtworkTreatment(val key: String, val label: String, val isProminent: Boolean) {
    /** A square card at the top of the page, on the app background. */
    SQUARED("squared", "Squared", false),

    /** The picture fills the top of the page edge to edge, with the name on it. */
    FILLED("filled", "Filled", true);

    companion object {
        fun defaultValue(): ArtworkTreatment = SQUARED

        /** The treatment stored under [key]; the default when the key is missing or unknown. */
        fun fromKey(key: String?): ArtworkTreatment = entries.firstOrNull { it.key == key } ?: defaultValue()

        /**
         * The treatment stored under [key]; when that is missing or unknown, the one stored under
         * [fallback] (the artist page follows the general setting until it is set on its own).
         */
        fun fromKeyWithFallback(key: String?, fallback: String?): ArtworkTreatment =
            entries.firstOrNull { it.key == key } ?: fromKey(fallback)
    }
}

/**
 * The backdrop of artist and album pages and Now Playing: the plain app background, or the
 * blurred colour of the cover; [storageKey] is the stored value.
 */
enum class ArtworkTint(val storageKey: String, val label: String) {
    CLASSIC("classic", "Classic"),
    ARTWORK_COLOUR("artworkColour", "Artwork colour");

    companion object {
        /** The strength used when none is stored. */
        const val DEFAULT_STRENGTH = 0.5

        /**
         * The look stored under [key]. With no known key the look follows [treatment]: a filled
         * cover runs into its own colour, a squared one sits on the app background.
         */
        fun from(treatment: ArtworkTreatment, key: String?): ArtworkTint =
            entries.firstOrNull { it.storageKey == key }
                ?: if (treatment.isProminent) ARTWORK_COLOUR else CLASSIC

        /** True when the artwork colour backdrop is on for [treatment] under the stored [lookRaw]. */
        fun appliesTo(treatment: ArtworkTreatment, lookRaw: String?): Boolean =
            from(treatment, lookRaw) == ARTWORK_COLOUR

        /** The colour strength held to `0..1`; a value that is not a number gives the default. */
        fun normalizeStrength(strength: Double): Double =
            if (strength.isNaN()) DEFAULT_STRENGTH else strength.coerceIn(0.0, 1.0)
    }
}
