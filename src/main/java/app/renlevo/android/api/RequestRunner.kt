package app.renlevo.android.api

import java.io.InterruptedIOException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

/** Reads what a failed request says about the connection, for the sign-in screen. */
object RequestRunner {
    private fun causes(error: Throwable): Sequence<Throwable> =
        generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }

    /** True when the request failed on the TLS handshake or the server's certificate. */
    fun isTlsFailure(error: Throwable): Boolean =
        causes(error).any { it is SSLException || it is CertificateException }

    /** One failed attempt, as far as it can be told apart. */
    sealed class RequestResult {
        abstract val url: String

        /** Nothing answered within [seconds]. */
        data class TimedOut(override val url: String, val seconds: Long) : RequestResult()

        /** The server answered with error [code]. */
        data class HttpFailure(override val url: String, val code: Int) : RequestResult()

        companion object {
            /** What [error] says of the attempt on [url] after [elapsedMs]; null when it says nothing more. */
            fun fromError(url: String, error: Throwable, elapsedMs: Long): RequestResult? = when {
                causes(error).any { it is InterruptedIOException } -> TimedOut(url, elapsedMs / 1000)
                error is ApiErrors.ApiException && error.code > 0 -> HttpFailure(url, error.code)
                else -> null
            }

            /** The details a support request needs, with the password left out. */
            fun formatRequest(
                server: String,
                user: String?,
                password: String?,
                note: String?,
                clientVersion: String,
                osInfo: String,
            ): String = listOfNotNull(
                "Server: $server",
                "User: ${user?.takeIf { it.isNotBlank() } ?: "(API key)"}",
                "Password: ${if (password.isNullOrEmpty()) "(none)" else "(set, ${password.length} characters)"}",
                note,
                "RenleVo $clientVersion on $osInfo",
            ).joinToString("\n")
        }
    }
}
