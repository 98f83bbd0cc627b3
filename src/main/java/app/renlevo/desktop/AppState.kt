package app.renlevo.desktop

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.ClientCertificates
import app.renlevo.android.api.PairingErrors
import app.renlevo.android.api.RequestRunner
import app.renlevo.android.model.ApiKeyAuth
import app.renlevo.android.model.AuthHints
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.TlsHints
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.SettingsStore
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Observable, session-level app state.
class AppState(
    private val store: SettingsStore,
    private val secrets: SecretStore,
    private val downloads: DownloadManager,
) {

    val settings: Flow<DesktopSettings> = store.settings
    val downloadEntries: StateFlow<Map<String, DownloadEntry>> = downloads.entries

    init {
        downloads.start()
        // Flush the queued work whenever the flow reports true.
        scope.launch {
            networkRestored.collect { restored ->
                if (restored) {
                    syncQueue.flush()
                }
            }
        }
    }

    // ---- Connection ----
    private val serverConfig = MutableStateFlow<ServerConfig?>(null)
    val loggedIn: Flow<Boolean> = store.settings.map { it.loggedIn }

    // ---- Error surfacing ----
    val error = MutableStateFlow<String?>(null)

    // ---- Startup ----
    val startupDestination = MutableStateFlow<StartupDestination?>(null)

    // ---- Server connect ----
    private val connecting = MutableStateFlow(false)
    fun connect(form: PairingFormState) {
        scope.launch {
            // If a .p12 / .pfx bundle was picked, verify and import it, and keep its base64
            // so it can be persisted with the server config.
            val certBundle: String? = form.certificatePath?.let { path ->
                val bytes = runCatching { File(path).readBytes() }.getOrNull()
                if (bytes == null ||
                    !ClientCertificates.importP12(ByteArrayInputStream(bytes), form.certificatePassword)
                ) {
                    showConnectError("Could not import. Check the password and that it is a .p12 / .pfx file.", form)
                    connecting.value = false
                    return@launch
                }
                Base64.getEncoder().encodeToString(bytes)
            }
            val baseUrl = urlNormalizer.normalize(form.serverUrl)
            // API-key mode sends an empty username. The real one is filled in only after a
            // successful ping.
            val username = if (form.useApiKey) "" else form.username.trim()
            val credential = if (form.useApiKey) ApiKeyAuth.encode(form.apiKey) else form.password
            val alternateUrl = form.alternateUrl.trim().takeIf { it.isNotBlank() }?.let { urlNormalizer.normalize(it) }
            val config = ServerConfig(
                baseUrl,
                username,
                credential,
                alternateUrl,
                form.customHeaders,
                certBundle,
                if (certBundle != null) form.certificatePassword else null,
            )
            pairingError = null
            pairingStarted = true
            if (form.useApiKey && form.apiKey.isBlank()) {
                showConnectError("Please enter an API key.", form)
                connecting.value = false
                return@launch
            }
            val start = System.currentTimeMillis()
            var connected = config
            val result = runCatching {
                val response = try {
                    createClient(config).ping()
                } catch (e: ApiErrors.ApiException) {
                    // In API-key mode, error codes 10 and 42 become ApiKeyUnsupported. Every other
                    // ApiException, and any error in password mode, is rethrown unchanged.
                    if (form.useApiKey && (e.code == 10 || e.code == 42)) {
                        throw PairingErrors.ApiKeyUnsupported()
                    }
                    throw e
                }
                if (form.useApiKey) {
                    // In API-key mode the username is read back from the server.
                    val name = runCatching { createClient(config).fetchUsername() }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: throw PairingErrors.MissingUsername()
                    // From here on, later steps use connected, which carries the username the
                    // server reported. The username fetch runs only after ping succeeds. A blank
                    // or failed fetch fails the whole attempt with MissingUsername.
                    connected = config.copy(username = name)
                }
                response
            }
            // The elapsed time covers the ping and, in API-key mode, the username fetch too.
            val elapsed = System.currentTimeMillis() - start
            val failure = result.exceptionOrNull()
            if (failure != null) {
                // Only code 40 counts as an authentication failure for the password hint. Any
                // other code, or a non-API error, gives false.
                val authFailed = (failure as? ApiErrors.ApiException)?.code == 40
                val passwordHint = AuthHints.passwordHint(authFailed, form.password)
                val tls = if (RequestRunner.isTlsFailure(failure)) TlsHints.hintFor(connected.baseUrl) else null
                // The message is chosen in order: connection failure text, then auth text by code,
                // then the exception message, then a fixed fallback.
                val summary = (failure as? ApiErrors.ApiFailure)?.let { ErrorMessages.connectionErrorMessage(it) }
                    ?: (failure as? ApiErrors.ApiException)?.let { ErrorMessages.authErrorMessage(it.code) }
                    ?: failure.message
                    ?: "Could not reach that server."
                val debugLine = RequestRunner.RequestResult.of(connected.baseUrl, failure, elapsed)
                    ?.let { ErrorMessages.describeAttempt(it) }
                // The summary, password hint and TLS hint are joined with spaces on the first
                // line. The debug line, if present, goes on the second line, e.g. "Wrong password.
                // Hint." then a new line with the attempt details.
                showConnectError(
                    listOfNotNull(listOfNotNull(summary, passwordHint, tls).joinToString(" "), debugLine)
                        .joinToString("\n"),
                    form,
                    summary,
                    debugLine,
                )
                connecting.value = false
                return@launch
            }
            client = createClient(connected)
            serverConfig.value = connected
            saveCredentials(connected)
            applyServerConfig(connected)
            serverSession.reset()
            // A failure to save tokens is ignored, so it never aborts a connection that has
            // already succeeded.
            runCatching { store.saveTokens(connected) }
            startServerSession(connected)
            onConnected()
            // The update is skipped when the flag is already set.
            if (!settingsRepository.settings.value.loggedIn) {
                settingsRepository.update { it.copy(loggedIn = true) }
            }
            connecting.value = false
        }
    }

    fun dismissStartupDestination() {
        startupDestination.value = null
    }

    // ---- Errors ----
    fun setError(msg: String?) {
        error.value = msg
    }
}
