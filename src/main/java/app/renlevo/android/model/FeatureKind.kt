package app.renlevo.android.model

/** The features the "Play on" picker gates: playing on the server's jukebox, and on speakers on the network. */
enum class FeatureKind {
    JUKEBOX,
    NETWORK_SPEAKERS,
}
