package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag

/**
 * Tag Repair: writes tags INTO the player's audio files. For each file it comes up blank on
 * it fills title / artist / album / track / year / genre, taking the values from the filename
 * (artist/album/track all come from the folder-and-filename scheme) and the year/genre from
 * Subsonic.
 *
 * Policy: fill ONLY missing fields, never overwrite anything already there.
 *
 * Uses jaudiotagger.
 */
class TagRepairer {

    private val _state = MutableStateFlow<FixerState?>(null)
    val state: StateFlow<FixerState?> = _state
    val isRunning: Boolean get() = _state.value?.let { !it.done } == true

    /** Fills missing tags on every audio file in [library]. */
    suspend fun fixLibrary(library: MusicLibrary, client: SubsonicClient) {
        // A second call while a run is unfinished is ignored; a completed state allows a new run.
        if (isRunning) return
        val extensions = AudioFileUtils.audioExtensions
        val targets = mutableListOf<FileTarget>()
        for ((artistDir, albumDir) in AudioFileUtils.albumFolders(library.root)) {
            albumDir.listFiles()
                ?.filter { it.isFile && it.extension.lowercase() in extensions && !it.name.startsWith("._") }
                ?.forEach { file ->
                    targets += FileTarget(
                        artist = artistDir.name,
                        album = albumDir.name,
                        title = TextNormalizer.titleFromFileName(file.name),
                        track = parseTrackNumber(file.nameWithoutExtension),
                        file = file,
                    )
                }
        }
        if (targets.isEmpty()) {
            _state.value = FixerState(done = true, summary = "No audio files found on this player.")
            return
        }

        // One Subsonic album lookup can serve many tracks (one folder = one album), so the
        // year/genre lookup is cached by normalised `artist|album` across the whole run.
        val yearCache = HashMap<String, Pair<Int?, String?>>()
        var take = 0; var keep = 0; var skip = 0; var failed = 0
        targets.forEachIndexed { index, target ->
            _state.value = FixerState(total = targets.size, processed = index, currentItem = target.title)
            val key = "${TextNormalizer.normalize(target.artist)}|${TextNormalizer.normalize(target.album)}"
            // Misses are cached too, including a null album, so a failed lookup is not repeated
            // for the other tracks of the same folder.
            val subsonic = yearCache.getOrElse(key) {
                val album = AudioFileUtils.findAlbum(client, target.artist, target.album)
                (album?.year to album?.genre).also { yearCache[key] = it }
            }
            when (fixTrack(target, subsonic.first, subsonic.second)) {
                FixResult.FIXED -> take++
                FixResult.UNCHANGED -> keep++
                FixResult.SKIPPED -> skip++
                FixResult.FAILED -> failed++
            }
        }

        val parts = buildList {
            if (take > 0) add("Filled tags on $take files")
            if (keep > 0) add("$keep already complete")
            if (skip > 0) add("$skip unreadable (skipped)")
            if (failed > 0) add("$failed failed")
        }
        _state.value = FixerState(
            total = targets.size, processed = targets.size, done = true, textFixed = take,
            summary = "${parts.joinToString(", ").ifEmpty { "Nothing to do" }}. " +
                "Run Update Database on the player so browse-by-tag refreshes.",
        )
    }

    private enum class FixResult { FIXED, UNCHANGED, SKIPPED, FAILED }

    private fun fixTrack(target: FileTarget, year: Int?, genre: String?): FixResult {
        // A file jaudiotagger cannot read counts as skipped, not failed; failed is kept for a
        // write that throws on commit.
        val audio = runCatching { AudioFileIO.read(target.file) }.getOrNull() ?: return FixResult.SKIPPED
        val tag = audio.tagOrCreateAndSetDefault
        var changed = false

        fun setIfBlank(key: FieldKey, value: String?) {
            if (value.isNullOrBlank()) return
            if (!isBlankField(tag, key)) return
            // Only a set that succeeds marks the file changed; a rejected value is dropped
            // silently.
            runCatching { tag.setField(key, value) }.onSuccess { changed = true }
        }

        setIfBlank(FieldKey.TITLE, target.title)
        setIfBlank(FieldKey.ARTIST, target.artist)
        setIfBlank(FieldKey.ALBUM, target.album)
        // Track and year of zero or below are never written.
        setIfBlank(FieldKey.TRACK, target.track?.takeIf { it > 0 }?.toString())
        setIfBlank(FieldKey.YEAR, year?.takeIf { it > 0 }?.toString())
        setIfBlank(FieldKey.GENRE, genre)

        // Files needing no change are never committed, so their bytes stay untouched.
        if (!changed) return FixResult.UNCHANGED
        return runCatching { audio.commit() }.fold({ FixResult.FIXED }, { FixResult.FAILED })
    }

    /**
     * A field whose read throws is treated as blank, so it may be filled.
     */
    private fun isBlankField(tag: Tag, key: FieldKey): Boolean =
        runCatching { tag.getFirst(key) }.getOrDefault("").isBlank()

    companion object {
        /** Parses a leading track number ("12" or "01"), rejecting anything longer than
         *  three digits. */
        fun parseTrackNumber(s: String): Int? {
            // Examples: "07 Song" gives 7, "12a" gives 12, "2024 Live" gives null (four digits),
            // and "000" gives null (zero).
            val digits = s.takeWhile { it.isDigit() }
            if (digits.isEmpty() || digits.length > 3) return null
            return digits.toIntOrNull()?.takeIf { it > 0 }
        }
    }
}
