package app.renlevo.desktop.rockbox

import java.net.URI

// Whether a player was synced from the server the app is signed in to.
object RockboxSyncHelper {

    /**
     * Why [config]'s player counts as another server's (its recorded server URL is neither [url]
     * nor under one of [allowedPrefixes], or it was synced by another user than [user]); null when
     * it is this server's, or nothing is recorded to compare.
     */
    fun mismatchReason(config: RockboxSyncConfig, url: String?, user: String?, allowedPrefixes: List<String>): String? {
        val recorded = config.serverURL?.let(::normalizeUrl) ?: return null
        val current = url?.let(::normalizeUrl) ?: return null
        val sameServer = recorded == current || allowedPrefixes.any { recorded.startsWith(normalizeUrl(it)) }
        if (!sameServer) return "This player was synced from ${hostOf(config.serverURL) ?: config.serverURL}."
        val recordedUser = config.serverUsername
        if (recordedUser != null && user != null && !recordedUser.equals(user, ignoreCase = true)) {
            return "This player was synced by $recordedUser."
        }
        return null
    }

    /** The host of [url], or null when it has none. */
    fun hostOf(url: String?): String? = url?.let { runCatching { URI(it).host }.getOrNull() }

    // Scheme and host in lower case, no trailing slash.
    private fun normalizeUrl(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return trimmed.lowercase()
        val scheme = uri.scheme?.lowercase() ?: return trimmed.lowercase()
        val host = uri.host?.lowercase() ?: return trimmed.lowercase()
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        return "$scheme://$host$port${uri.rawPath.orEmpty()}"
    }
}
