package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * One server to sign in to. [password] holds either the password or, in API-key mode, the key
 * encoded by [ApiKeyAuth.encode]. [clientCertificate] is a base64 .p12 bundle.
 */
@Serializable
data class ServerConfig(
    val baseUrl: String,
    val username: String,
    val password: String,
    val alternateUrl: String? = null,
    val customHeaders: Map<String, String> = emptyMap(),
    val clientCertificate: String? = null,
    val certificatePassword: String? = null,
)

/** API keys are kept in the credential slot with a prefix that no password sign-in sends. */
object ApiKeyAuth {
    private const val PREFIX = "apikey:"

    fun encode(apiKey: String): String = PREFIX + apiKey.trim()

    /** The API key held in [credential], or null when it is a password. */
    fun apiKeyOf(credential: String): String? = credential.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)
}

/** Extra HTTP headers the user set for a server. */
object CustomHeaders {
    /** The headers for [url]: only requests to the server itself carry them; null when none apply. */
    fun forUrl(url: String, baseUrl: String, headers: Map<String, String>): Map<String, String>? {
        if (headers.isEmpty()) return null
        val host = { u: String -> runCatching { java.net.URI(u).host?.lowercase() }.getOrNull() }
        return headers.takeIf { host(url) != null && host(url) == host(baseUrl) }
    }
}
