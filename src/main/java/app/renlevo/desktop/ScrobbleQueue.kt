package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.model.ListenerSource
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.JsonListFile
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Plays waiting to be counted. Each play that passes the threshold is sent at once to the server
 * and to the linked services (Last.fm, ListenBrainz); one that can't be sent (offline, a service
 * down) is kept in `scrobbles-pending.json` in the data folder and sent by [retryPending].
 *
 * A server play belongs to the server it was heard from ([serverKey]) and is only sent there.
 * A service play carries the track's names, since the services know no server ids.
 */
class ScrobbleQueue(
    private val serverKey: () -> String?,
    private val enrichment: EnrichmentClient,
    private val file: Path = DataDirectories.dataDir().resolve("scrobbles-pending.json"),
) {
    /** One play waiting: for the server [target] names, or for a service (its [ListenerSource] name). */
    @Serializable
    data class Pending(
        val target: String,
        val trackId: String,
        val playedAtMs: Long,
        val title: String? = null,
        val artist: String? = null,
        val album: String? = null,
        val durationSeconds: Int? = null,
    )

    private val mutex = Mutex()

    /** One retry at a time, so a play is never sent twice by two retries. */
    private val retrying = Mutex()
    private val store = JsonListFile(file, Pending.serializer())
    private var entries: List<Pending> = store.read()

    /** The plays waiting, oldest first. */
    fun pending(): List<Pending> = entries

    /**
     * Sends the play of [trackId] at [playedAtMs] to the server through [send]. True when sent;
     * false when it failed and was kept to send later.
     */
    suspend fun submit(trackId: String, playedAtMs: Long, send: suspend (String, Long) -> Unit): Boolean {
        val target = serverTarget()
        val sent = attempt { send(trackId, playedAtMs) }
        if (!sent) keep(Pending(target, trackId, playedAtMs))
        return sent
    }

    /** Sends the play of [track] at [playedAtMs] to each linked service; those that fail keep it. */
    suspend fun submitListen(track: Track, playedAtMs: Long) {
        val artist = track.artist?.takeIf { it.isNotBlank() } ?: track.albumArtist?.takeIf { it.isNotBlank() } ?: return
        for (service in enrichment.linkedServices()) {
            val sent = attempt { enrichment.scrobble(service, track.title, artist, track.album, track.duration, playedAtMs) }
            if (!sent) keep(Pending(service.name, track.id, playedAtMs, track.title, artist, track.album, track.duration))
        }
    }

    /**
     * Sends the plays kept: those for this server through [send], those for the services still
     * linked through them, oldest first. A target that fails keeps its plays for the next time;
     * plays for a service no longer linked are dropped. Returns how many were sent.
     */
    suspend fun retryPending(send: suspend (String, Long) -> Unit): Int = retrying.withLock {
        val server = serverTarget()
        val linked = enrichment.linkedServices().map { it.name }.toSet()
        val waiting = mutex.withLock { entries }
        val done = mutableSetOf<Pending>()
        val dropped = waiting.filter { it.target in SERVICES && it.target !in linked }
        for ((target, plays) in waiting.groupBy { it.target }) {
            val service = ListenerSource.entries.firstOrNull { it.name == target && target in linked }
            if (target != server && service == null) continue
            for (play in plays.sortedBy { it.playedAtMs }) {
                val sent = attempt {
                    if (service == null) {
                        send(play.trackId, play.playedAtMs)
                    } else {
                        enrichment.scrobble(service, play.title.orEmpty(), play.artist.orEmpty(), play.album, play.durationSeconds, play.playedAtMs)
                    }
                }
                if (!sent) break
                done += play
            }
        }
        if (done.isNotEmpty() || dropped.isNotEmpty()) {
            mutex.withLock {
                entries = entries.filterNot { it in done || it in dropped }
                store.write(entries)
            }
        }
        done.size
    }

    private fun serverTarget(): String = serverKey() ?: "server"

    private suspend fun attempt(block: suspend () -> Unit): Boolean = try {
        block()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        println("[scrobble] submission failed, kept for later: ${e.message}")
        false
    }

    private suspend fun keep(play: Pending) = mutex.withLock {
        entries = entries + play
        store.write(entries)
    }

    private companion object {
        val SERVICES = setOf(ListenerSource.LASTFM.name, ListenerSource.LISTENBRAINZ.name)
    }
}
