package app.renlevo.android.api

import java.io.IOException

/** The failures the server client reports. */
object ApiErrors {
    /** The server answered with a Subsonic error [code] (-1 when it gave none). */
    open class ApiException(
        val code: Int = -1,
        message: String? = null,
        cause: Throwable? = null,
    ) : Exception(message, cause) {
        constructor(cause: Throwable) : this(-1, cause.message, cause)

        /** Error 70: the requested item does not exist. */
        class NotFound(message: String) : ApiException(70, message)
    }

    /** The server could not be reached; [cause] is the network error. */
    class ApiFailure(cause: IOException) : IOException(cause.message, cause)

    /** A response that is not the shape the call expects. */
    class ParseError(cause: Throwable? = null) : ApiException(-1, cause?.message ?: "unreadable response", cause)

    /** A body that could not be decoded at all. */
    class DecodeException(cause: Throwable) : ApiException(-1, cause.message, cause)
}

/** Sign-in failures found before or after the server answers. */
object PairingErrors {
    class ApiKeyUnsupported : Exception("This server does not accept API keys. Sign in with a user name and password.")

    class MissingUsername : Exception("The server did not say which user this API key belongs to.")
}
