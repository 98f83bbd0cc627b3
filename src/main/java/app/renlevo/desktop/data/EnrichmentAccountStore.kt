/*
 * Keeps the linked accounts in memory behind a StateFlow, loaded once from the JSON file when the
 * store is made. Each update runs its transform under a lock, publishes the result, then writes
 * the file through a temporary copy moved into place. A failed read or write is logged on stderr,
 * and the value in memory still holds.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.enrich.EnrichmentAccounts
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The linked Last.fm and ListenBrainz accounts with their session key and token. Kept apart from
 * the settings in `accounts.json` in the data folder, readable by the user alone where the file
 * system allows it.
 */
class EnrichmentAccountStore(private val file: Path = DataDirectories.dataDir().resolve("accounts.json")) {
    private val lock = Any()
    private val flow = MutableStateFlow(load())

    val accounts: StateFlow<EnrichmentAccounts> = flow.asStateFlow()

    val current: EnrichmentAccounts get() = flow.value

    /**
     * The flow changes before the write, so watchers see the new accounts even when saving fails;
     * the lock keeps two updates from starting from the same old value.
     */
    fun update(transform: (EnrichmentAccounts) -> EnrichmentAccounts) = synchronized(lock) {
        val next = transform(flow.value)
        flow.value = next
        runCatching { write(next) }
            .onFailure { System.err.println("[RenleVo] could not save accounts to $file: ${it.message}") }
    }

    private fun load(): EnrichmentAccounts = runCatching {
        if (Files.exists(file)) json.decodeFromString(EnrichmentAccounts.serializer(), Files.readString(file)) else EnrichmentAccounts()
    }.getOrElse {
        // A missing or unparsable file gives default accounts instead of failing the store's
        // creation.
        System.err.println("[RenleVo] could not read $file: ${it.message}")
        EnrichmentAccounts()
    }

    private fun write(value: EnrichmentAccounts) {
        Files.createDirectories(file.toAbsolutePath().parent)
        val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(temp, json.encodeToString(EnrichmentAccounts.serializer(), value))
        // Owner-only permissions go on the temporary file before the move; where the file system
        // has no POSIX permissions the failure is ignored.
        runCatching { Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------")) }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
