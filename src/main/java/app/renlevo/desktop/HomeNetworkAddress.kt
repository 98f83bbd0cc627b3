package app.renlevo.desktop

import app.renlevo.android.api.ClientCertificates
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.scenes.ConnectionState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

/**
 * The home-network address of a server ([ServerConfig.alternateUrl]): while it answers, requests
 * go there instead of the primary address. [check] asks it once more; [addressFor] applies the
 * last answer when a client is made.
 */
class HomeNetworkAddress(httpClient: OkHttpClient) {
    /** A home address on another network fails fast instead of waiting out the usual timeouts. */
    private val checkClient = httpClient.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    private val state = MutableStateFlow<ConnectionState?>(null)

    /** The home address of the last server checked: CHECKING, CONNECTED (in use) or UNREACHABLE; null when it has none. */
    val connection: StateFlow<ConnectionState?> = state.asStateFlow()

    /** Each home address checked, and whether it answered. */
    private val answers = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /** True once the home address of [config] (or its lack of one) was checked. */
    fun isKnown(config: ServerConfig): Boolean = config.alternateUrl == null || answers.containsKey(config.alternateUrl)

    /** [config] with the address its client should use. */
    fun addressFor(config: ServerConfig): ServerConfig = choose(config, config.alternateUrl?.let { answers[it] } == true)

    /** Asks the home address of [config] whether it answers; true when it does. */
    suspend fun check(config: ServerConfig): Boolean {
        val home = config.alternateUrl
        if (home == null) {
            state.value = null
            return false
        }
        state.value = ConnectionState.CHECKING
        val client = runCatching { ClientCertificates.apply(checkClient.newBuilder(), config).build() }.getOrDefault(checkClient)
        val answered = SubsonicClient.isReachable("${home.trimEnd('/')}/rest/ping.view", client)
        answers[home] = answered
        state.value = if (answered) ConnectionState.CONNECTED else ConnectionState.UNREACHABLE
        return answered
    }

    companion object {
        /** The home address when it has one and it [answered], else the primary address. */
        fun choose(config: ServerConfig, answered: Boolean): ServerConfig {
            val home = config.alternateUrl
            return if (home != null && answered) config.copy(baseUrl = home) else config
        }
    }
}
