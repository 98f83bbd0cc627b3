package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

/**
 * The Last.fm and ListenBrainz accounts linked. The user names show in Settings; the Last.fm
 * session key and the ListenBrainz token sign what is sent on the user's behalf.
 */
@Serializable
data class EnrichmentAccounts(
    val lastFmUsername: String? = null,
    val lastFmSessionKey: String? = null,
    val listenBrainzUsername: String? = null,
    val listenBrainzToken: String? = null,
) {
    val lastFmLinked: Boolean get() = !lastFmUsername.isNullOrBlank() && !lastFmSessionKey.isNullOrBlank()
    val listenBrainzLinked: Boolean get() = !listenBrainzUsername.isNullOrBlank() && !listenBrainzToken.isNullOrBlank()
}
