package app.renlevo.android.api

import app.renlevo.android.model.ApiKeyAuth
import app.renlevo.android.model.ServerConfig
import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Signs request URLs for one server: an API key when the saved credential is one, otherwise a
 * salted token, or the hex-encoded password once token auth has been turned off.
 */
class SubsonicAuth(
    private val serverConfig: ServerConfig,
    username: String? = null,
) {
    private val username: String = username ?: serverConfig.username

    @Volatile
    private var tokenAuth = true

    /** Later URLs carry the password instead of a token (servers that answer error 41). */
    fun disableTokenAuth() {
        tokenAuth = false
    }

    fun buildUrl(path: String, params: Map<String, String>): HttpUrl = buildUrl(path, params, emptyList(), "RenleVo")

    /** The URL of `rest/<path>` with the auth parameters, [params] and the repeated [repeated] pairs. */
    fun buildUrl(
        path: String,
        params: Map<String, String>,
        repeated: List<Pair<String, String>>,
        clientName: String,
    ): HttpUrl {
        val builder = serverConfig.baseUrl.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegment("rest")
            .addPathSegment(path)
        val apiKey = ApiKeyAuth.apiKeyOf(serverConfig.password)
        if (apiKey != null) {
            builder.addQueryParameter("apiKey", apiKey)
        } else {
            builder.addQueryParameter("u", username)
            if (tokenAuth) {
                val salt = ByteArray(8).also { random.nextBytes(it) }.toHex()
                builder.addQueryParameter("t", md5(serverConfig.password + salt))
                builder.addQueryParameter("s", salt)
            } else {
                builder.addQueryParameter("p", "enc:" + serverConfig.password.toByteArray().toHex())
            }
        }
        builder.addQueryParameter("v", API_VERSION)
            .addQueryParameter("c", clientName)
            .addQueryParameter("f", "json")
        params.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        repeated.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build()
    }

    private companion object {
        const val API_VERSION = "1.16.1"
        val random = SecureRandom()

        fun md5(text: String): String = MessageDigest.getInstance("MD5").digest(text.toByteArray()).toHex()

        fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    }
}

object TokenAuth {
    /** True when [url] signs in with a salted token. */
    fun usesTokenAuth(url: HttpUrl): Boolean = url.queryParameter("t") != null
}

/** What a ping told about the server. */
data class PingResult(val type: String?, val serverVersion: String?, val openSubsonic: Boolean)

/** What a star applies to, and the parameter that names it. */
enum class StarKind {
    SONG,
    ALBUM,
    ARTIST;

    fun paramName(): String = when (this) {
        SONG -> "id"
        ALBUM -> "albumId"
        ARTIST -> "artistId"
    }
}

/** The kinds of favorite the app keeps. */
enum class FavoriteKind(val starKind: StarKind) {
    SONG(StarKind.SONG),
    ALBUM(StarKind.ALBUM),
    ARTIST(StarKind.ARTIST),
}

/** Offline mode: while it is on, the client sends no request. */
object AppMode {
    @Volatile
    private var offline = false

    fun isOffline(): Boolean = offline

    fun setOfflineMode(enabled: Boolean) {
        offline = enabled
    }

    /** The error a request meets while offline, or null. */
    fun check(): Throwable? = if (offline) java.io.IOException("Offline mode is on.") else null
}
