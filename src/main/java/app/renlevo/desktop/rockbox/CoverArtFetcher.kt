/*
 * Finds album folders under the library root that hold audio files but no cover file, then fetches
 * art for each one and writes it there as cover.jpg. For each album it first asks the Subsonic
 * server for its own artwork, then falls back to a LibraryDoctor lookup. Progress goes out through
 * a StateFlow of FixerState: once before each album and once at the end with a summary. isBusy
 * reads that state, so embedCovers returns at once while the last published state is not done.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.librarydoctor.CoverFetchSource
import app.renlevo.desktop.librarydoctor.LibraryDoctor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Adds cover art to every album on the player that has audio files but no
 * cover file, by writing `cover.jpg` into each album folder.
 */
class CoverArtFetcher(
    // The server's cover URLs carry their own credentials, so any client reaches them.
    private val http: OkHttpClient = OkHttpClient()
) {
    private val mutableState = MutableStateFlow<FixerState?>(null)
    val state: StateFlow<FixerState?> = mutableState
    /**
     * A null state (never run) counts as idle; only a state with done false counts as busy.
     */
    val isBusy: Boolean get() = mutableState.value?.done?.not() ?: false

    suspend fun embedCovers(library: MusicLibrary, client: SubsonicClient) {
        if (isBusy) return

        val jobs = mutableListOf<CoverJob>()
        for ((artistDir, albumDir) in AudioFileUtils.albumFolders(library.root)) {
            // Names starting with "._" are dropped, so they count as neither audio nor cover; a
            // folder that cannot be listed counts as empty and is skipped.
            val files = albumDir.listFiles()?.filter { !it.name.startsWith("._") } ?: emptyList()
            val hasAudio = files.any { it.extension.lowercase() in AudioFileUtils.audioExtensions }
            val hasCover = files.any { it.name.lowercase() in AudioFileUtils.coverFileNames }
            if (hasAudio && !hasCover) {
                jobs.add(CoverJob(artistDir.name, albumDir.name, albumDir))
            }
        }

        // With nothing to do, a finished state with total 0 is still published, so watchers see
        // the run end.
        if (jobs.isEmpty()) {
            mutableState.value = FixerState(
                total = 0,
                done = true, summary = "Every album on this player already has cover art."
            )
            return
        }

        var updated = 0
        var missing = 0

        for ((index, job) in jobs.withIndex()) {
            // processed is the number of albums already handled, so the third of five albums shows
            // processed = 2.
            mutableState.value = FixerState(
                total = jobs.size, processed = index, currentItem = "${job.artist} : ${job.album}"
            )
            // Try the server's own artwork first, then fall back to the online lookup
            val bytes = fetchCoverBytes(client, job) ?: downloadCover(job)
            // Bytes of 512 or fewer from either source count as missing, so a 400-byte error page
            // is never written.
            if (bytes != null && isLargeEnough(bytes)) {
                // A failed write is counted as missing rather than thrown, so one bad folder does
                // not stop the remaining albums.
                if (runCatching { File(job.dir, "cover.jpg").writeBytes(bytes) }.isSuccess) {
                    updated++
                } else {
                    missing++
                }
            } else {
                missing++
            }
        }

        // With updated 3 and missing 2, the summary reads "Added cover art to 3 albums, 2 not
        // found." and textFixed carries the 3.
        mutableState.value = FixerState(
            total = jobs.size, processed = jobs.size,
            done = true, textFixed = updated,
            summary = "Added cover art to $updated albums${if (missing > 0) ", $missing not found" else ""}. " +
                "Run Update Database on the player so it picks up the covers."
        )
    }

    /**
     * Returns null when the server has no matching album or no cover id, when the response is not
     * 200, or when the request throws; it asks for size 600.
     */
    private suspend fun fetchCoverBytes(client: SubsonicClient, job: CoverJob): ByteArray? {
        val album = AudioFileUtils.findAlbum(client, job.artist, job.album) ?: return null
        val coverArtId = album.coverArtId ?: return null
        return runCatching {
            http.newCall(Request.Builder().url(client.coverArtUrl(coverArtId, size = 600)).build())
                .execute().use { response ->
                    if (response.code != 200) null else response.body?.bytes()
                }
        }.getOrNull()
    }

    private suspend fun downloadCover(job: CoverJob): ByteArray? {
        val result = LibraryDoctor.fetch(
            artist = job.artist, album = job.album,
            minimumSize = 500,
            userAgent = "CoverClient/1.0 ( https://player.example )",
            fetcher = CoverFetchSource.createFetcher(http),
            delayAction = CoverFetchSource.DelayRealTime,
            isLargeEnough = ::isLargeEnough
        )
        // Any result other than Success becomes null, which embedCovers counts as missing.
        return if (result is LibraryDoctor.FetchResult.Success) result.bytes else null
    }

    /**
     * Passed to LibraryDoctor as well, so both sources must return more than 512 bytes.
     */
    private fun isLargeEnough(bytes: ByteArray): Boolean = bytes.size > 512
}
