package app.renlevo.android.model

/** Which features a copy offers. */
object FeatureFlags {
    /** The features only a premium copy offers. */
    private val premiumOnly = setOf(FeatureKind.JUKEBOX, FeatureKind.NETWORK_SPEAKERS)

    /** Whether [kind] is offered: a premium feature only when [isPremium], any other always. */
    fun isEnabled(kind: FeatureKind, isPremium: Boolean): Boolean = kind !in premiumOnly || isPremium
}
