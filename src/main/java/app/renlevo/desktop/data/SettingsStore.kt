package app.renlevo.desktop.data

import app.renlevo.android.model.ServerConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The user's [DesktopSettings], kept as JSON ([SettingsDto]) in settings.json in the data folder
 * ([DataDirectories]). Loaded once when the store is made: a missing file (a first start) gives the
 * defaults with the setup wizard pending, a file that can't be read gives the defaults (reported
 * on stderr). Every [update] writes the file.
 */
class SettingsStore {
    private val file: Path = DataDirectories.dataDir().resolve("settings.json")
    private val lock = Any()
    private val flow = MutableStateFlow(load())

    /** The settings as they are now, updated on every change. */
    val settings: StateFlow<DesktopSettings> = flow.asStateFlow()

    /** The same flow as [settings]. */
    val state: StateFlow<DesktopSettings> get() = settings

    /** The settings as they are now. */
    val current: DesktopSettings get() = flow.value

    /**
     * Replaces the settings with [transform] of the current ones and writes them to the file; safe
     * from any thread. When the file can't be written the failure is reported on stderr and the
     * new settings still hold for this run.
     */
    fun update(transform: (DesktopSettings) -> DesktopSettings) {
        synchronized(lock) {
            val next = transform(flow.value)
            flow.value = next
            runCatching { write(next) }
                .onFailure { System.err.println("[RenleVo] could not save settings to $file: ${it.message}") }
        }
    }

    /** Remembers the server signed in to last (address and user, no secret) to fill in the sign-in form. */
    fun saveTokens(config: ServerConfig) = update { it.copy(lastServerUrl = config.baseUrl, lastUsername = config.username) }

    private fun load(): DesktopSettings {
        // A first start: no file yet, so the setup wizard is waiting.
        if (!Files.exists(file)) return DesktopSettings(setupWizardPending = true)
        return runCatching { json.decodeFromString(SettingsDto.serializer(), Files.readString(file)).toDesktop() }
            .getOrElse {
                System.err.println("[RenleVo] could not read $file, using the default settings: ${it.message}")
                DesktopSettings()
            }
    }

    /** Writes beside the file and moves it into place, so a crash never leaves half a file. */
    private fun write(settings: DesktopSettings) {
        Files.createDirectories(file.parent)
        ManifestStore.writeAtomic(file, json.encodeToString(SettingsDto.serializer(), settings.toDto()))
    }

    private companion object {
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            prettyPrint = true
        }
    }
}
