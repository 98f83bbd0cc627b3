package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.desktop.data.EnrichmentAccountStore
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Links and unlinks the Last.fm and ListenBrainz accounts. Last.fm: a request token is approved by
 * the user in the browser, then exchanged for a session. ListenBrainz: the user's token is checked
 * and its user name kept. [onLastFmUser] hears the Last.fm user name as it changes (null: unlinked).
 */
class AccountLinker(
    private val accounts: EnrichmentAccountStore,
    private val enrichment: EnrichmentClient,
    private val openUrl: (String) -> Boolean,
    private val onLastFmUser: (String?) -> Unit = {},
) {
    private val pending = MutableStateFlow<String?>(null)

    /** The Last.fm token waiting for the user's approval. */
    @Volatile
    private var pendingToken: String? = null

    /** What the Last.fm link waits for (the approval page's address), or why it can't start. */
    val pendingMessage: StateFlow<String?> = pending.asStateFlow()

    /**
     * Asks Last.fm for a token and opens its approval page. False when Last.fm can't be used
     * (no API key: [pendingMessage] says so) or did not answer.
     */
    suspend fun startLastFmAuth(): Boolean {
        if (!enrichment.lastFmAvailable) {
            pending.value = "Last.fm needs the app's API key: set RENLEVO_LASTFM_API_KEY and RENLEVO_LASTFM_API_SECRET."
            return false
        }
        val token = try {
            enrichment.lastFmToken()
        } catch (e: CancellationException) {
            throw e
        } catch (e: EnrichmentClient.LastFmException) {
            pending.value = e.message
            return false
        } catch (e: Exception) {
            return false
        }
        pendingToken = token
        val url = enrichment.lastFmApprovalUrl(token)
        pending.value = if (openUrl(url)) "Approval page: $url" else "Open this page to approve: $url"
        return true
    }

    /**
     * Exchanges the approved token for a session and keeps it. True when linked, false while the
     * token is not approved yet (or it expired: [pendingMessage] says so), null when no link was
     * started or Last.fm could not be reached.
     */
    suspend fun finishLastFmAuth(): Boolean? {
        val token = pendingToken ?: return null
        val session = try {
            enrichment.lastFmSession(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: EnrichmentClient.LastFmException) {
            pendingToken = null
            pending.value = "Last.fm did not accept the approval (${e.message}). Link Last.fm again."
            return false
        } catch (e: IOException) {
            return null
        } ?: return false
        accounts.update { it.copy(lastFmUsername = session.name, lastFmSessionKey = session.key) }
        pendingToken = null
        pending.value = null
        onLastFmUser(session.name)
        return true
    }

    fun disconnectLastFm() {
        pendingToken = null
        pending.value = null
        accounts.update { it.copy(lastFmUsername = null, lastFmSessionKey = null) }
        onLastFmUser(null)
    }

    /** Links ListenBrainz with the user's [token]; null when linked, else what went wrong. */
    suspend fun connectListenBrainz(token: String): String? {
        val trimmed = token.trim()
        if (trimmed.isEmpty()) return "Enter your ListenBrainz user token."
        val user = try {
            enrichment.listenBrainzUser(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "ListenBrainz could not be reached. Try again in a moment."
        } ?: return "ListenBrainz did not accept that token."
        accounts.update { it.copy(listenBrainzUsername = user, listenBrainzToken = trimmed) }
        return null
    }

    fun disconnectListenBrainz() {
        accounts.update { it.copy(listenBrainzUsername = null, listenBrainzToken = null) }
    }
}
