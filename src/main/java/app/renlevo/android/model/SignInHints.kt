package app.renlevo.android.model

import java.net.URI

/** A second line for a refused password. */
object AuthHints {
    /** Only for a refused sign-in: whitespace around the password is the usual slip. */
    fun passwordHint(authFailed: Boolean, password: String): String? = when {
        !authFailed -> null
        password.isEmpty() -> "The password is empty."
        password != password.trim() -> "The password starts or ends with a space; check that it was meant."
        else -> null
    }
}

/** What to try when the TLS handshake with a server fails. */
object TlsHints {
    fun hintFor(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull()
        return if (uri?.scheme.equals("https", ignoreCase = true) && uri?.port in setOf(80, 4533, 4040, 8080)) {
            "That port usually serves plain HTTP; try the address with http:// instead."
        } else {
            "The server's certificate isn't trusted by this computer, or it asks for a client certificate."
        }
    }
}

/** Server addresses as people type them: "music.example:4533" becomes "http://music.example:4533". */
object UrlNormalizer {
    fun normalize(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        val withScheme = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(trimmed)) trimmed else "http://$trimmed"
        return withScheme.removeSuffix("/rest").trimEnd('/')
    }
}
