package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.model.NowPlaying
import app.renlevo.android.model.PlaybackReporter
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * What the scrobble collector remembers between player states, and what it reports while a track
 * plays: the now-playing ping (to the server and the linked services) and the play-state reports
 * of the OpenSubsonic `playbackReport` extension. Reports go out one after another, in order, in
 * [scope]; nothing is reported while [enabled] is false.
 */
class NowPlayingReporter(
    scope: CoroutineScope,
    private val client: () -> SubsonicClient?,
    private val enrichment: EnrichmentClient,
    private val enabled: () -> Boolean,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** The track the last ping was for, and when it went out. */
    @Volatile
    var lastNowPlayingId: String? = null

    @Volatile
    var lastNowPlayingMillis: Long = 0L

    /** The track a skipped ping was logged for, so the reason is logged once per track; null after a ping. */
    @Volatile
    var skipNoticeId: String? = null

    /** Whether the player was playing at the last state, to tell a resume. */
    @Volatile
    var wasPlaying: Boolean = false

    /** The state last reported: track, playhead, playing, and when a PLAYING report last went out. */
    private var reported = PlaybackReporter.Snapshot()

    private val outbox = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (send in outbox) {
                runCatching { send() }.onFailure { println("[scrobble] report failed: ${it.message}") }
            }
        }
    }

    /** Sends [ping] for [track] to the server and to the linked services. */
    fun ping(track: Track, ping: NowPlaying.Ping.Payload) {
        val api = client() ?: return
        outbox.trySend {
            api.submitScrobble(ping.trackId, submission = false, positionSeconds = ping.positionSeconds)
            println("[scrobble] now-playing ${ping.reason} for ${ping.trackId}")
        }
        val artist = track.artist?.takeIf { it.isNotBlank() } ?: return
        outbox.trySend { enrichment.nowPlaying(track.title, artist, track.album, track.duration) }
    }

    /**
     * Brings the play-state report up to date with [trackId] (null: nothing plays) at
     * [positionMs]: STARTING, PLAYING (then every 45 seconds), PAUSED and STOPPED as
     * [PlaybackReporter.diffReports] decides. An [excluded] track is followed but not reported.
     */
    @Synchronized
    fun report(trackId: String?, positionMs: Long, isPlaying: Boolean, excluded: Boolean = false) {
        val now = clock()
        val before = reported
        val sameTrack = before.trackId == trackId
        val after = PlaybackReporter.Snapshot(
            trackId = trackId,
            positionMs = positionMs,
            isPlaying = isPlaying,
            announcedPlaying = sameTrack && before.announcedPlaying,
            lastSyncAtMs = now,
        )
        val reports = PlaybackReporter.diffReports(before, after)
        val playingSent = reports.any { it.state == PlaybackReporter.PlaybackState.PLAYING }
        reported = after.copy(
            announcedPlaying = after.announcedPlaying || playingSent,
            // The sync clock only moves when a PLAYING report goes out, so the next is due 45 s later.
            lastSyncAtMs = if (playingSent || !sameTrack) now else before.lastSyncAtMs,
        )
        if (excluded || !enabled()) return
        val api = client() ?: return
        for (r in reports) {
            outbox.trySend { api.reportPlayback(r.trackId, r.positionMs, r.state.wireName) }
        }
    }
}
