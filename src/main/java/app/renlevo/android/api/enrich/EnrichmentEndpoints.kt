package app.renlevo.android.api.enrich

/**
 * Where Last.fm and ListenBrainz are, and the app's Last.fm API key and secret. The defaults are
 * the real services; the environment can point each at another address (a stand-in):
 * `RENLEVO_LASTFM_URL`, `RENLEVO_LASTFM_AUTH_URL`, `RENLEVO_LISTENBRAINZ_URL`,
 * `RENLEVO_LISTENBRAINZ_LABS_URL`. The key comes from `RENLEVO_LASTFM_API_KEY` and
 * `RENLEVO_LASTFM_API_SECRET`; without both, Last.fm is unavailable.
 */
data class EnrichmentEndpoints(
    val lastFmApiUrl: String = LASTFM_API,
    val lastFmAuthUrl: String = LASTFM_AUTH,
    val listenBrainzApiUrl: String = LISTENBRAINZ_API,
    val listenBrainzLabsUrl: String = LISTENBRAINZ_LABS,
    val lastFmApiKey: String? = null,
    val lastFmApiSecret: String? = null,
) {
    /** Last.fm can be asked only with the app's key and secret. */
    val lastFmAvailable: Boolean get() = !lastFmApiKey.isNullOrBlank() && !lastFmApiSecret.isNullOrBlank()

    companion object {
        const val LASTFM_API = "https://ws.audioscrobbler.com/2.0/"
        const val LASTFM_AUTH = "https://www.last.fm/api/auth/"
        const val LISTENBRAINZ_API = "https://api.listenbrainz.org"
        const val LISTENBRAINZ_LABS = "https://labs.api.listenbrainz.org"

        /** The addresses and key [env] gives; a blank or missing variable keeps the default. */
        fun fromEnvironment(env: (String) -> String? = System::getenv): EnrichmentEndpoints {
            fun read(name: String): String? = env(name)?.trim()?.takeIf { it.isNotEmpty() }
            return EnrichmentEndpoints(
                lastFmApiUrl = read("RENLEVO_LASTFM_URL") ?: LASTFM_API,
                lastFmAuthUrl = read("RENLEVO_LASTFM_AUTH_URL") ?: LASTFM_AUTH,
                listenBrainzApiUrl = read("RENLEVO_LISTENBRAINZ_URL") ?: LISTENBRAINZ_API,
                listenBrainzLabsUrl = read("RENLEVO_LISTENBRAINZ_LABS_URL") ?: LISTENBRAINZ_LABS,
                lastFmApiKey = read("RENLEVO_LASTFM_API_KEY"),
                lastFmApiSecret = read("RENLEVO_LASTFM_API_SECRET"),
            )
        }
    }
}
