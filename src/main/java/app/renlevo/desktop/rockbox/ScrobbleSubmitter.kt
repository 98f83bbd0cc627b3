package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.data.ManifestStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import java.io.File
import java.time.ZoneId

/**
 * On-demand scrobble submission for the MTP (Rockbox) path.
 *
 * Reads the Rockbox scrobbler log (or `playback.log` as a fallback), matches each new play to a Navidrome track,
 * and submits it to the server.
 */
class ScrobbleSubmitter(private val historyFile: File) {

    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val mutableState = MutableStateFlow<FixerState?>(null)

    /** Progress + final result of the current scan. Null until a scan has run. */
    val state: StateFlow<FixerState?> = mutableState

    /**
     * A null state, before any scan has run, counts as not in progress.
     */
    val isInProgress: Boolean
        get() = mutableState.value?.let { !it.done } == true

    /**
     * Reads the Rockbox log, matches each new play to a Navidrome track, and submits a scrobble for it.
     *
     * @param library used to locate the synced Rockbox logs.
     * @param client the server to match tracks against and submit to.
     * @param force resubmits everything in the log even if it was synced before.
     */
    suspend fun syncPlays(library: MusicLibrary, client: SubsonicClient, force: Boolean = false) {
        if (isInProgress) return
        val nowSeconds = System.currentTimeMillis() / 1000

        // Prefer the Rockbox scrobbler log (.scrobbler.log): the library root first, then the Rockbox folder.
        val scrobblerLog = listOf(
            File(library.rootDir, ".scrobbler.log"),
            File(library.rockboxDir, ".scrobbler.log"),
        ).firstOrNull { it.exists() }
        // An empty parse result, not just a missing or unreadable file, also falls through to
        // playback.log, so a scrobbler log with no usable lines never hides playback.log plays.
        val entries = scrobblerLog
            ?.let { runCatching { it.readText() }.getOrNull() }
            ?.let { TextNormalizer.parseScrobblerLog(it, nowSeconds) }
            ?.ifEmpty { null }
            ?: run {
                // Fall back to playback.log.
                val playbackLog = File(library.rockboxDir, "playback.log")
                if (!playbackLog.exists()) {
                    emptyList()
                } else {
                    runCatching { playbackLog.readText() }.getOrNull()
                        ?.let { TextNormalizer.parsePlaybackLog(it, nowSeconds) }
                        .orEmpty()
                }
            }

        if (entries.isEmpty()) {
            mutableState.value = FixerState(
                total = 0, done = true,
                summary = "No scrobble-worthy plays found in the Rockbox log yet. Turn on Playback Settings > Logging, or run the last.fm scrobbler plugin, and play some tracks."
            )
            return
        }

        val submitted = loadSubmittedKeys().toMutableSet()
        val zone = ZoneId.systemDefault()
        var scrobbled = 0
        var skipped = 0
        var unmatched = 0
        val problems = mutableListOf<String>()

        entries.forEachIndexed { index, entry ->
            mutableState.value = FixerState(
                total = entries.size, processed = index, currentItem = entry.title
            )
            val key = TextNormalizer.normalizedKey(entry)
            // With force, previously synced keys are resubmitted and added to the set again.
            if (!force && key in submitted) {
                skipped++
                return@forEachIndexed
            }
            val trackId = AudioFileUtils.findTrackId(entry, client)
            if (trackId == null) {
                unmatched++
                problems += "${entry.title} (${entry.artist}): no match"
                return@forEachIndexed
            }
            runCatching {
                // Converting the timestamp inside runCatching means a bad timestamp is reported as
                // "will retry" instead of aborting the whole sync.
                val epochSeconds = TextNormalizer.toEpochSeconds(entry.timestamp, zone)
                client.submitScrobble(
                    trackId = trackId,
                    submission = true,
                    timeEpochMs = epochSeconds * 1000,
                )
                // The count and key are recorded only after submitScrobble returns without
                // throwing.
                scrobbled++
                submitted += key
            }.onFailure {
                // Left out of `submitted` so the next sync retries it.
                problems += "${entry.title}: will retry"
            }
        }

        // The history is written once, after every entry has been processed.
        saveSubmittedKeys(submitted)

        val parts = mutableListOf<String>()
        parts += if (scrobbled == 1) "Submitted 1 new play to your Navidrome" else "Submitted $scrobbled new plays to your Navidrome"
        if (skipped > 0) parts += "$skipped already synced (skipped)"
        if (unmatched > 0) parts += "$unmatched not matched"
        // Failures are counted by the "will retry" suffix; unmatched entries end in "no match" and
        // stay out of this count, so both messages must keep their wording.
        val failed = problems.count { it.endsWith("will retry") }
        if (failed > 0) parts += if (failed == 1) "1 submit failed (will retry)" else "$failed submit failures (will retry)"

        mutableState.value = FixerState(
            total = entries.size, processed = entries.size, done = true,
            summary = parts.joinToString(", "),
            problems = problems,
            textFixed = scrobbled,
        )
    }

    /**
     * A missing or unparseable history file yields an empty set, so every log entry is treated as
     * new.
     */
    private fun loadSubmittedKeys(): Set<String> = runCatching {
        json.decodeFromString<SubmittedKeys>(historyFile.readText()).keys.toSet()
    }.getOrDefault(emptySet())

    private fun saveSubmittedKeys(keys: Set<String>) {
        runCatching {
            historyFile.parentFile?.mkdirs()
            // Bound the history to the most recent plays so it never grows without limit.
            // Keys are "<epochSeconds>|..." so sort by that timestamp, not alphabetically (which would evict by artist name, not
            // age). Sort newest-first, then drop the tail.
            val toStore = keys.sortedByDescending { it.substringBefore("|").toLongOrNull() ?: 0L }.take(KEY_LIMIT)
            ManifestStore.writeAtomic(historyFile.toPath(), json.encodeToString(SubmittedKeys(toStore)))
        }
    }

    private companion object {
        const val KEY_LIMIT = 8_000
    }
}
