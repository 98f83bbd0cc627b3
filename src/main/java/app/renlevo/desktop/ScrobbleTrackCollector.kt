/*
 * Drives scrobbling from player state. Each emission detects a track change, decides whether to
 * send a now-playing ping, and updates the app's track state. Once the listening threshold is
 * passed, it also records and submits a play. Track-change and threshold status live in two Ref
 * holders, lastTrackId and started, which come from outside, so their values survive between
 * emissions. Ended or track-less states finish the current track and stop there.
 */
package app.renlevo.desktop

import app.renlevo.android.model.NowPlaying
import app.renlevo.android.model.QueueMode
import app.renlevo.android.model.ScrobbleThreshold
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.player.PlayerState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ScrobbleTrackCollector(
    private val app: AppContext,
    private val scope: CoroutineScope,
    private val lastTrackId: Ref.ObjectRef<String?>,
    private val started: Ref.BooleanRef,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) = onPlayerState(value)

    private suspend fun onPlayerState(
        state: PlayerState,
    ) {
        // Both early returns leave lastTrackId and started unchanged, so the same track coming
        // back is not treated as a new start.
        if (state.isEnded) {
            app.finishTrack(null, state, false)
            return
        }
        val track = state.track ?: run {
            app.finishTrack(null, state, false)
            return
        }
        // True when the exclusion rules exclude this track for scrobbling; it blocks the ping and
        // the submission, but not the local play record.
        val identity =
            app.exclusionStore().rules().isExcluded(track, QueueMode.SCROBBLE)
        if (track.id != lastTrackId.element) {
            lastTrackId.element = track.id
            started.element = false
            println(
                "[scrobble] trackDidStart ${track.id} enabled=${app.settingsStore.state.value.playback.scrobble}",
            )
            // A new track also launches launchSubmissionRetry, but only when a client is bound.
            app.client?.let { api -> scope.launch { launchSubmissionRetry(app, api) } }
        }
        // The now-playing ping goes out on a track change, on a resume, or
        // once two minutes have passed since the last one.
        val resuming = state.isPlaying && !app.wasPlaying()
        // Example: with the last ping at 1,000,000 ms and the clock at 1,120,000 ms, the
        // difference is 120,000, so a refresh is due.
        val refreshDue = System.currentTimeMillis() - app.lastNowPlayingMillis() >= 120_000L
        var scrobbleClass: NowPlaying.Ping.Payload? = null
        if (state.isPlaying &&
            (track.id != app.lastNowPlayingId() || resuming || refreshDue)
        ) {
            val enabled = app.settingsStore.state.value.playback.scrobble
            val api = app.client
            // The first matching reason wins, so a disabled setting is the reason reported even
            // for an excluded or local track.
            val skip = when {
                !enabled -> "OFF: scrobbling switched off, no now-playing ping"
                identity -> "SKIPPED: excluded"
                api == null -> "SKIPPED: no api bound"
                track.id.startsWith(ItemOpener.FILE_SCHEME) -> "SKIPPED: a local file"
                // The track duration is multiplied by 1000 to get milliseconds; a null duration
                // stays null.
                !ScrobbleThreshold.hasUsableDuration(track.duration?.times(1000L)) ->
                    "SKIPPED: no duration"
                else -> null
            }
            if (skip != null) {
                // A skip reason is logged once per track, and again on resume.
                if (app.nowPlayingId() != track.id || resuming) {
                    println("[scrobble] now-playing $skip")
                    app.setNowPlayingId(track.id)
                }
            } else {
                // A sent ping clears nowPlayingId, so a later skip for the same track is logged
                // again.
                app.setNowPlayingId(null)
                // The order matters: a new id counts as a track start even when it is also a
                // resume.
                val started = when {
                    track.id != app.lastNowPlayingId() -> NowPlaying.Reason.TRACK_START
                    resuming -> NowPlaying.Reason.RESUME
                    else -> NowPlaying.Reason.REFRESH
                }
                // Storing the id and time here makes the 120-second refresh count from this ping.
                app.setLastNowPlayingId(track.id)
                app.setLastNowPlayingMillis(System.currentTimeMillis())
                scrobbleClass = NowPlaying.Ping.create(
                    track.id,
                    started,
                    state.positionMs,
                )
            }
        }
        // Storing the current flag lets the next emission tell a resume from continued play.
        app.setPlaying(state.isPlaying)
        if (state.isPlaying) {
            app.updateTrack(track, state)
        }
        // scrobbleClass is null unless a ping was created during this emission.
        app.updateTrackState(track, state, identity, scrobbleClass)
        // Effective duration: the player's stream duration when it is known,
        // otherwise the track's own duration.
        val effectiveDurationMs =
            state.durationMs.takeIf { it > 0L }
                ?: (track.duration?.times(1000L))
        // The started flag makes the threshold block run at most once per track, until the track
        // id changes again.
        if (!started.element &&
            state.isPlaying &&
            ScrobbleThreshold.isMet(
                state.positionMs,
                effectiveDurationMs,
                app.settingsStore.state.value.playback.scrobbleThresholdPercent,
            )
        ) {
            started.element = true
            // A failed local record is ignored and does not stop the song keeping or the
            // submission below.
            runCatching {
                app.recordedPlayStore().record(
                    RecordedPlay(
                        playedAtMs = System.currentTimeMillis(),
                        title = track.title,
                        artist = track.artist,
                        album = track.album,
                        durationSeconds = effectiveDurationMs?.let { ms -> (ms / 1000L).toInt() },
                    ),
                )
            }
            // Keeping a streamed song runs in its own coroutine and is skipped for ids already in
            // processedTracks.
            if (app.settingsStore.state.value.playback.keepStreamedSongs &&
                !app.processedTracks().contains(track.id)
            ) {
                scope.launch { keepStreamedSong(track, app) }
            }
            // Submit the play once it has passed the threshold.
            val submitApi = app.client
            // Unlike the ping, submission is not blocked for a local file or a missing duration;
            // only the setting, exclusion and a bound client count here.
            if (!app.settingsStore.state.value.playback.scrobble) {
                println("[scrobble] submission OFF for ${track.id}")
            } else when {
                identity -> println("[scrobble] submission SKIPPED: excluded")
                submitApi == null -> println("[scrobble] submission SKIPPED: no api bound")
                else -> {
                    // The time is taken before launching, so the submitted play time is the moment
                    // the threshold was met, not when the coroutine runs.
                    val playedAt = System.currentTimeMillis()
                    scope.launch {
                        launchSubmission(app, track, playedAt, submitApi)
                    }
                }
            }
        }
    }


}
