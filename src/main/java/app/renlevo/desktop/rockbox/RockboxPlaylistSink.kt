package app.renlevo.desktop.rockbox

import app.renlevo.android.api.HttpFetcher
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Writes tracks onto the player, one send after another: each track is downloaded from the server
 * (transcoded to the chosen format and bitrate, or the original file) into a `.part` file that is
 * then moved into place, with the album's cover beside it as `cover.jpg`. Playlists are written as
 * `.m3u8` files in the player's Playlists folder, with paths from the player's root.
 */
class RockboxPlaylistSink(
    private val http: OkHttpClient,
    scope: CoroutineScope,
) {
    private class Send(
        val title: String,
        val files: List<Pair<Track, String>>,
        val client: SubsonicClient,
        val library: MusicLibrary,
        val settings: PlayerSettings,
        val playlist: String?,
    )

    private val sends = Channel<Send>(Channel.UNLIMITED)
    private val waiting = AtomicInteger(0)
    private val mutableStatus = MutableStateFlow<RockboxSendState?>(null)

    // Album folders whose cover is being fetched, so parallel tracks fetch it once.
    private val coversInProgress = ConcurrentHashMap.newKeySet<File>()

    init {
        scope.launch(Dispatchers.IO) {
            for (send in sends) run(send)
        }
    }

    /** The send in progress, or the last one's outcome; null before the first. */
    fun status(): StateFlow<RockboxSendState?> = mutableStatus

    /** Tracks handed over and not yet written (or given up). */
    fun itemCount(): Int = waiting.get()

    /** Queues a sync's copies: each track goes to the path [RockboxPlaylistRequest.options] gives its ID. */
    fun submit(request: RockboxPlaylistRequest, client: SubsonicClient?, library: MusicLibrary, device: PlayerSettings) {
        if (client == null) {
            mutableStatus.value = RockboxSendState(request.kind, "", isActive = false, error = "Sign in to your music server to send music.")
            return
        }
        val files = request.tracks.mapNotNull { track -> request.options[track.id]?.let { track to it } }
        enqueue(Send(request.kind, files, client, library, device, playlist = null))
    }

    /** Queues [request]'s tracks, each at the path the folder layout gives it; no playlist is written. */
    suspend fun send(request: RockboxPlaylistRequest, api: SubsonicClient, library: MusicLibrary, settings: PlayerSettings) {
        val files = request.tracks.map { it to TrackKeyResolver.keyFor(it, settings) }
        enqueue(Send(request.name.ifBlank { request.kind }, files, api, library, settings, playlist = null))
    }

    /** Queues [request]'s tracks like [send], then writes them as the playlist [RockboxPlaylistRequest.name]. */
    suspend fun sendPlaylist(request: RockboxPlaylistRequest, client: SubsonicClient, library: MusicLibrary, mapping: PlayerSettings) {
        val files = request.tracks.map { it to TrackKeyResolver.keyFor(it, mapping) }
        enqueue(Send(request.name, files, client, library, mapping, playlist = request.name))
    }

    /**
     * Writes the playlist [name] now, listing the tracks of [recs] (path to track) that are on the
     * player, and returns its file.
     */
    fun sendTracks(name: String, recs: List<Pair<String, Track>>, library: MusicLibrary): File {
        val present = recs.filter { (path, _) -> File(library.root, path).isFile }
        val lines = listOf("#EXTM3U") + present.flatMap { (path, track) ->
            val seconds = track.duration ?: -1
            listOf(
                "#EXTINF:$seconds,${listOfNotNull(track.artist, track.title).joinToString(" - ")}",
                "/" + File(library.root, path).relativeTo(library.rootDir).invariantSeparatorsPath,
            )
        }
        val file = File(library.playlistsDir, TrackKeyResolver.safeName(name).ifEmpty { "Playlist" } + ".m3u8")
        file.parentFile?.mkdirs()
        file.writeText(lines.joinToString("\n", postfix = "\n"))
        val recordFile = SyncConfigStore.playlistRecordFile(library)
        val record = SyncConfigStore.loadPlaylistRecord(recordFile)
        SyncConfigStore.savePlaylistRecord(record.copy(written = record.written + file.name), recordFile)
        return file
    }

    private fun enqueue(send: Send) {
        waiting.addAndGet(send.files.size)
        sends.trySend(send)
    }

    private suspend fun run(send: Send) {
        val total = send.files.size
        val finished = AtomicInteger(0)
        val failures = ConcurrentHashMap<String, String>()
        mutableStatus.value = RockboxSendState(send.title, "Copying to the player\u2026", detail = "0/$total", queued = waiting.get())
        val permits = Semaphore(send.settings.tracksAtOnce.coerceIn(1, 4))
        coroutineScope {
            send.files.map { (track, path) ->
                async {
                    permits.withPermit {
                        runCatching { copy(track, File(send.library.root, path), send) }
                            .onFailure { failures[path] = it.message ?: it.javaClass.simpleName }
                    }
                    waiting.decrementAndGet()
                    mutableStatus.value = RockboxSendState(
                        send.title,
                        "Copying to the player\u2026",
                        detail = "${finished.incrementAndGet()}/$total",
                        queued = waiting.get(),
                    )
                }
            }.awaitAll()
        }
        val playlistFailure = send.playlist?.let { name -> runCatching { sendTracks(name, send.files.map { it.second to it.first }, send.library) }.exceptionOrNull() }
        val copied = total - failures.size
        val error = failures.values.firstOrNull()?.let { if (it.contains("No space", ignoreCase = true)) "The player is full." else it }
        mutableStatus.value = RockboxSendState(
            send.title,
            if (failures.isEmpty()) "Copied $copied tracks to the player." else "Copied $copied of $total tracks to the player.",
            isActive = false,
            error = error?.takeIf { copied == 0 && total > 0 }
                ?: playlistFailure?.let { "Could not write the playlist: ${it.message ?: it.javaClass.simpleName}" },
        )
    }

    // Downloads one track to [target] unless it is there and duplicates are kept; then its cover.
    private suspend fun copy(track: Track, target: File, send: Send) {
        if (!target.exists() || send.settings.overwriteDuplicates) {
            target.parentFile?.mkdirs()
            val part = File(target.parentFile, target.name + ".part")
            try {
                download(send.client, sourceUrl(send.client, track.id, send.settings), part)
            } catch (e: Throwable) {
                part.delete()
                throw e
            }
            if (target.exists() && !target.delete()) throw IOException("Could not replace ${target.name}")
            if (!part.renameTo(target)) throw IOException("Could not write ${target.name}")
        }
        val coverArtId = track.coverArtId ?: return
        val folder = target.parentFile ?: return
        if (send.settings.artSize <= 0 || hasCover(folder) || !coversInProgress.add(folder)) return
        try {
            val cover = File(folder, "cover.jpg")
            runCatching { download(send.client, send.client.coverArtUrl(coverArtId, send.settings.artSize), cover) }
                .onFailure { cover.delete() }
        } finally {
            coversInProgress.remove(folder)
        }
    }

    private suspend fun download(client: SubsonicClient, url: String, file: File) {
        val request = Request.Builder().url(url).apply { client.headersFor(url).forEach { (k, v) -> header(k, v) } }.build()
        HttpFetcher.execute(http, request).use { response ->
            if (!response.isSuccessful) throw IOException("The server answered ${response.code}")
            val body = response.body ?: throw IOException("The server sent nothing")
            file.outputStream().use { out -> body.byteStream().copyTo(out) }
        }
    }

    private fun hasCover(folder: File): Boolean =
        folder.listFiles().orEmpty().any { it.name.lowercase() in AudioFileUtils.coverFileNames }

    companion object {
        /**
         * Where [trackId] is fetched from: the original file, or the server's stream transcoded
         * to the settings' format at their bitrate.
         */
        fun sourceUrl(client: SubsonicClient, trackId: String, settings: PlayerSettings): String =
            if (settings.isOriginal) {
                client.downloadUrl(trackId, AudioQuality.ORIGINAL)
            } else {
                client.streamUrl(trackId, AudioQuality.ORIGINAL).toHttpUrl().newBuilder()
                    .setQueryParameter("format", settings.format)
                    .setQueryParameter("maxBitRate", settings.bitrate.toString())
                    .build()
                    .toString()
            }
    }
}
