/*
 * Plays a track queue or a radio station on a local AudioPlayer, or hands tracks to a remote
 * PlaybackSession, and publishes each change as a PlayerState snapshot through a StateFlow. Public
 * commands replace the PlayQueue value and then call startCurrent. startCurrent either gives the
 * track to the session, or resolves a URL, may wait for a transcode prefetch, and plays the result
 * with startStream. A coroutine wakes every 500 ms to publish state, start shadow downloads and
 * run the freeze, stall and end-of-stream watchdogs. EngineListener callbacks route end, error and
 * metadata events into the recovery ladder, a station reconnect or a queue advance. Most mutable
 * fields are read and written under the controller's monitor, and the fields also read outside it
 * are @Volatile.
 */
package app.renlevo.desktop.player

import app.renlevo.android.api.RadioArtwork
import app.renlevo.android.api.RadioTrackInfo
import app.renlevo.android.api.StationIconFetcher
import app.renlevo.android.model.AppearanceSettings
import app.renlevo.android.model.AudioSettings
import app.renlevo.android.model.Crossfade
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.DurationResolver
import app.renlevo.android.model.EofWatchdog
import app.renlevo.android.model.FreezeDetector
import app.renlevo.android.model.IcyTitleParser
import app.renlevo.android.model.LocalCopies
import app.renlevo.android.model.OutputDeviceMatcher
import app.renlevo.android.model.PauseFadePolicy
import app.renlevo.android.model.PauseFader
import app.renlevo.android.model.PlayheadClock
import app.renlevo.android.model.PositionFallback
import app.renlevo.android.model.PositionSmoother
import app.renlevo.android.model.PrefetchRules
import app.renlevo.android.model.QueueEndPolicy
import app.renlevo.android.model.RadioRetryPolicy
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.ReconnectThrottle
import app.renlevo.android.model.RecoveryLadder
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.ReplayGainMode
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.RestingTransport
import app.renlevo.android.model.SleepTimer
import app.renlevo.android.model.StallWatch
import app.renlevo.android.model.StreamFailure
import app.renlevo.android.model.StreamUrls
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.net.URI

/**
 * The desktop playback controller: owns the queue, the audio engine, stream recovery
 * and the published UI state.
 */
class PlaybackController(
    private val coroutineScope: CoroutineScope,
    private val streamUrlResolver: (Track) -> String,
    engineFactory: () -> AudioPlayer = { VlcMediaPlayer.create() },
    private val keepWorksTogether: () -> Boolean = { true },
    private val stopAtEndOfQueue: () -> Boolean = { false },
    private val onQueueEndedWithStop: (String) -> Unit = {},
    private val autoMixOn: () -> Boolean = { false },
    private val prefetchTranscode: suspend (Track, String) -> String? = { _, _ -> null },
    private val downloadShadow: suspend (Track, String) -> String? = { _, _ -> null },
    initialVolume: Float = 1.0f,
    private val persistVolume: (Float) -> Unit = {},
    private val onSkippedUnservable: (Track) -> Unit = {},
    private val serverUnreachable: () -> Boolean = { false },
    private val radioTrackArtworkEnabled: () -> Boolean = { false },
    private val radioTrackArtwork: (suspend (String, String) -> String?)? = null,
    private val radioTrackArtworkLookup: (suspend (String, String) -> RadioTrackInfo?)? = null,
    private val pauseFadeSettings: () -> AppearanceSettings = { AppearanceSettings.defaultValue() },
    private val playheadClockMs: () -> Long = { System.nanoTime() / 1000000L }
) {
    // Extrapolates a smooth playhead between engine reports. anchorPlayhead re-anchors it when the
    // position jumps, publishState updates it, and its value is the last PlayerState field.
    private val playheadClock = PlayheadClock()

    // The track the playhead clock was last anchored for. If the current track differs,
    // anchorPlayhead tells the clock it is a new track, and publishState re-anchors it before
    // updating.
    private var anchoredTrackId: String? = null

    // Holds the last published PlayerState and is written only by publishState. livePositionMs,
    // mixSnapshot, displayPosition and reconnectStation read it back as the previous snapshot.
    private val queue = MutableStateFlow(PlayerState())

    private val playbackStateFlow = queue.asStateFlow()

    // Mirrors whether the sleep timer is armed; the SleepTimer.Controller callback below sets it.
    private val activeFlag = MutableStateFlow(false)

    private val activeFlagFlow = activeFlag.asStateFlow()

    private val sleepTimer = SleepTimer.Controller { armed -> activeFlag.value = armed }

    // Stays null when engineFactory threw, and becomes null again after release. Every command
    // checks it first and does nothing without an engine.
    @Volatile
    private var engine: AudioPlayer? = null

    // Starting until the init block sets Ready or Failed. It is copied into every PlayerState so
    // the UI can explain a missing backend.
    @Volatile
    private var engineStatus: EngineStatus = EngineStatus.Starting

    // Replaced wholesale by the result of each queue operation (withIndex, next, skipForward,
    // append and so on), never edited in place.
    @Volatile
    private var playQueue = PlayQueue()

    // Non-null while a radio station is the source. It reroutes end and error events to
    // reconnectStation, makes seeks no-ops and publishes a zero duration.
    @Volatile
    private var station: RadioStation? = null

    // The station URL, used to restart after a toggle, to reconnect, and to drop artwork results
    // that belong to an earlier station.
    @Volatile
    private var stationStreamUrl: String? = null

    // Artist from the stream metadata in onMetadata; reset to null whenever a station starts or is
    // cleared.
    @Volatile
    private var stationArtist: String? = null

    // Title from the stream metadata, compared with the incoming title so repeated metadata does
    // not republish.
    @Volatile
    private var stationTitle: String? = null

    // The fourth callback republishes state under the controller's lock whenever track artwork for
    // the station changes.
    private val radioArtwork = RadioArtwork(
        coroutineScope,
        radioTrackArtworkEnabled,
        { radioTrackArtwork },
        { _ -> synchronized(this) { publishState() } },
        { radioTrackArtworkLookup }
    )

    // Zero means no reconnect has happened for this station yet, so reconnectStation passes a null
    // elapsed time to the throttle.
    private var lastReconnectAt = 0L

    // Station and URL kept when the throttle refused a reconnect for a station that was playing.
    // retryPendingReconnect replays it, and any user transport command discards it.
    private var pendingReconnect: Pair<RadioStation, String>? = null

    // Null until applySettings runs. While null, applyNormalization returns early and
    // applyTrackGain sends a zero gain.
    @Volatile
    private var normalization: ReplayGainSettings? = null

    // While set, transport commands go to this session and the local engine is kept stopped;
    // startStream and resumeEngine refuse to play locally.
    @Volatile
    private var remoteSession: PlaybackSession? = null

    // The crossfader gets a state snapshot supplier, an opener for a second engine handle, ::next
    // to advance the queue, a volume setter and the callback that gates shadow-copy deletion. poll
    // drives it through tick.
    private val autoMixer = DeckCrossfader(
        coroutineScope,
        ::mixSnapshot,
        { url, startMs, volume -> engine?.openHandle(url, startMs, volume) },
        ::next,
        { volume -> engine?.setVolume(volume) },
        ::onMixFileInUse
    )

    private val pauseFader = PauseFader()

    // Fade length in seconds used by tickPauseFade. It is taken from settings only when no fade is
    // running, so a fade reversed halfway keeps its length.
    private var fadeSeconds = 0.5

    // The ticker coroutine started by ensureFadeTicker; it clears this field itself once the fader
    // stops running.
    private var fadeJob: Job? = null

    // While false, ensureFadeTicker launches nothing, and fades advance only through direct
    // tickPauseFade calls.
    private var fadeTickerEnabled = true

    // Whether the engine holds a loaded item. togglePlay calls startCurrent instead of resuming
    // when this is false.
    @Volatile
    private var hasMedia = false

    /** The queue ran out and playback rests on its last item. */
    @Volatile
    private var restingAtEnd = false

    /** Waiting for auto-mix to extend the queue before the end-of-queue action runs. */
    @Volatile
    private var autoMixHold = false

    // The 45-second timer started when the queue ends with auto-mix on; releaseAutoMixHold cancels
    // it.
    private var autoMixJob: Job? = null

    // An item loaded but not started (restore, stopRadio, pauseOnCurrent, switchOutput,
    // resumeFromRest). Its presence means the next play is a first start. refreshPendingStreams
    // can rebuild its URL.
    @Volatile
    private var pendingLoad: PendingLoad? = null

    // One-shot start offset for a given track id, consumed by takeResumePosition at the next start
    // of that track.
    private var resumePosition: Pair<String, Long>? = null

    // When true, applyNormalization and applyTrackGain force ReplayGain OFF, setEqualizer turns
    // the equalizer off, and the output format comes from AudioSettings.outputFormat(true).
    @Volatile
    private var bitPerfect = false

    // The output module and device last applied. applySettings reselects output only when either
    // one changes.
    @Volatile
    private var outputModule: String? = null

    @Volatile
    private var outputDevice: String? = null

    // Last known position in the whole track, including streamOffsetMs. publishState refreshes it
    // only while the engine plays, and end classification and failure handling read it.
    @Volatile
    private var lastPositionMs = 0L

    // The URL the engine is actually playing: resolved, prefetched, offset, raw or a shadow file.
    // The freeze watchdog and recovery work from it.
    @Volatile
    private var currentStreamUrl: String? = null

    // The rung of the recovery ladder reached for the current item. It is reset when a different
    // track becomes current and before each hold-round retry.
    private var retryAttempts = 0

    // The track id the recovery counters belong to. A start of another item (by
    // StreamFailure.sameItem) resets retries, hold rounds and the shadow copy.
    private var recoveryTrackId: String? = null

    // Consecutive skips of items the server could not serve; publishState resets it once any item
    // reports a positive position.
    @Volatile
    private var unservableSkips = 0

    /** Offset of the current transcoded stream inside the track. */
    @Volatile
    private var streamOffsetMs = 0L

    // True during a recovery hold. publishState then reports playing and buffering at
    // heldPositionMs, togglePlay acts as a stop, and end events are swallowed.
    @Volatile
    private var awaitingRecovery = false

    // Hold rounds spent on the current item, checked against RecoveryLadder.canHold before each
    // new round.
    private var holdRounds = 0

    // The delayed retry of the current hold round; stopPlaybackInternal cancels it.
    private var holdJob: Job? = null

    // The track position frozen in the UI while a hold lasts.
    @Volatile
    private var heldPositionMs = 0L

    /** A transcode prefetch is running for the current track. */
    @Volatile
    private var preparing = false

    // Track id paired with the URL its transcode prefetch returned. startCurrent plays this URL
    // only when the id matches the current track.
    @Volatile
    private var prefetchedStream: Pair<String, String>? = null

    // The running prefetch; a new prefetch or cancelPrefetch cancels it.
    private var prefetchJob: Job? = null

    /** Local complete copy of the current track: track id to file URI. */
    @Volatile
    private var shadowCopy: Pair<String, String>? = null

    // The track a shadow download was started for, so maybeDownloadShadow starts at most one per
    // track. dropShadowCopy(true) keeps it.
    @Volatile
    private var shadowTrackId: String? = null

    // The running shadow download; dropShadowCopy cancels it.
    private var shadowJob: Job? = null

    // The local file the crossfader currently reads, reported through onMixFileInUse.
    // dropShadowCopy will not delete that file.
    @Volatile
    private var mixFileInUse: String? = null

    // A shadow file whose deletion waits until the crossfader reports it no longer reads any file.
    @Volatile
    private var pendingDelete: String? = null

    // Bumped by every startStream, so the end watchdog can tell a fresh stream from the one it was
    // timing.
    private var playGeneration = 0L

    // Bumped whenever a new item is started or loaded, and handed to the stall detector as its
    // notion of a new item.
    private var loadGeneration = 0L

    // True from a recovery seek until the stall detector reports audio flowing again; until then
    // publishState reports buffering.
    @Volatile
    private var recovering = false

    // The stall or freeze result of the last poll, passed to the crossfader through mixSnapshot.
    @Volatile
    private var stalled = false

    // Wall time at which the end watchdog ended an item, so a late end event from the engine for
    // that item can be swallowed.
    @Volatile
    private var watchdogEndedAt: Long? = null

    // Whether the station was playing before the last reconnect; it decides whether a refused
    // reconnect is queued for later.
    private var wasPlayingBeforeReconnect = false

    // Any failure of the factory leaves engine null and records Failed, so a state is still
    // published for the UI. EngineUnavailableException supplies its own user message; other
    // throwables get a generic one. The listener is attached before the engine is stored.
    init {
        try {
            val created = engineFactory()
            created.listener = EngineListener()
            engine = created
            engineStatus = EngineStatus.Ready
            // The initial volume is clamped to 0..1; for example 1.3 becomes 1.0.
            engine?.setVolume(initialVolume.coerceIn(0.0f, 1.0f))
        } catch (e: EngineUnavailableException) {
            engineStatus = EngineStatus.Failed(e.userMessage, e.cause?.toString())
        } catch (e: Throwable) {
            engineStatus = EngineStatus.Failed(
                "RenleVo could not start its audio backend, so playback is unavailable.",
                e.toString()
            )
        }
        publishState()
        startPolling()
    }

    // Smooths the engine's raw position for livePositionMs.
    private val positionSmoother = PositionSmoother()

    // The volume shown in the UI, clamped to 0..1. The engine gets this value times the pause-fade
    // gain.
    private val volumeStateFlow = MutableStateFlow(initialVolume.coerceIn(0.0f, 1.0f))

    private val volumeState: StateFlow<Float> = volumeStateFlow

    // Auto-mix settings from applySettings, read by mixSnapshot on every crossfader tick.
    @Volatile
    private var autoMixSettings = Crossfade()

    /** Tracks whose transcode prefetch failed; they are streamed directly. */
    private val unprefetchable: MutableSet<String> = LinkedHashSet()

    // Wall clock used by the watchdogs and the echo check.
    private var wallClock: () -> Long = { System.currentTimeMillis() }

    private val eofTracker = EofWatchdog.Tracker()

    private val freezeDetector = FreezeDetector()

    private val stallDetector = StallWatch.Detector(500L)

    // Engine position at the last freeze probe; -1 means no probe has run yet.
    private var lastFreezeProbeMs = -1L

    // The third argument tells the clock whether the current track differs from the one last
    // anchored. publishState calls this with a null position when the track has changed.
    private fun anchorPlayhead(positionMs: Long?) {
        synchronized(this) {
            val trackId = playQueue.currentTrack()?.id
            playheadClock.anchor(positionMs, playheadClockMs(), trackId != anchoredTrackId)
            anchoredTrackId = trackId
        }
    }

    val playbackState: StateFlow<PlayerState> = playbackStateFlow

    fun activeFlow(): StateFlow<Boolean> = activeFlagFlow

    // Arming or cancelling flips activeFlag through the controller callback.
    fun armSleepTimer() {
        sleepTimer.arm()
    }

    fun disarmSleepTimer() {
        sleepTimer.cancel()
    }

    fun remoteOutput(): PlaybackSession? = remoteSession

    // Only swaps the reference; switchOutput is what moves the current track over.
    fun setRemoteOutput(session: PlaybackSession?) {
        remoteSession = session
    }

    /**
     * Moves playback to [session], or back to this computer when null: the current track goes on
     * there from [positionMs], playing when [play], otherwise held there at that point. A station
     * stays on this computer.
     */
    @Synchronized
    fun switchOutput(session: PlaybackSession?, positionMs: Long, play: Boolean) {
        // Any fade is completed and holds or prefetches are cancelled before the output changes,
        // so nothing keeps driving the old output.
        finishPauseFade()
        stopPlaybackInternal()
        autoMixer.cancel()
        setRemoteOutput(session)
        val engine = engine
        val track = playQueue.currentTrack()
        // A station always stays local, and without an engine or a current track there is nothing
        // to move.
        if (engine == null || station != null || track == null) {
            publishState()
            return
        }
        if (play) {
            // Playing reuses startCurrent: the resume position is consumed there, whether the
            // session or the local engine starts the track.
            resumePosition = track.id to positionMs
            startCurrent()
            return
        }
        // The paused path silences the local engine first in both branches.
        engine.stop()
        markHasMedia(false)
        pendingLoad = null
        if (session != null) {
            // A renderer holds no track until it is given one, so the track is started there and paused.
            session.start(track)
            if (positionMs > 0L) session.seekTo(positionMs)
            session.pauseIfPlaying()
        } else {
            // Back on this computer and paused: the track is loaded at positionMs without playing,
            // and pendingLoad marks it as freshly loaded for the next toggle.
            applyNormalization()
            val url = streamUrlResolver(track)
            engine.load(url, positionMs)
            pendingLoad = PendingLoad(track.id, url, positionMs)
            markHasMedia(true)
        }
        publishState()
    }

    // Clearing the media flag also cancels the crossfader; setting it leaves the crossfader alone.
    private fun markHasMedia(value: Boolean) {
        hasMedia = value
        if (!value) {
            autoMixer.cancel()
        }
    }

    /** Rebuilds stream URLs that were resolved ahead of playback, leaving the playing item alone. */
    @Synchronized
    fun refreshPendingStreams(reason: String) {
        // Only a local, paused, loaded item of the current track is reloaded, and only when the
        // resolver now yields a different URL. The reload starts at the engine position if it is
        // above zero, otherwise at the saved one.
        val engine = engine ?: return
        val track = playQueue.currentTrack()
        var rebuilt = 0
        val pending = pendingLoad
        if (pending != null && track != null && pending.trackId == track.id && !engine.isPlaying() &&
            remoteSession == null && station == null
        ) {
            val url = streamUrlResolver(track)
            if (url != pending.url) {
                val startMs = engine.positionMs().takeIf { it > 0L } ?: pending.positionMs
                applyNormalization()
                engine.load(url, startMs)
                pendingLoad = PendingLoad(track.id, url, startMs)
                markHasMedia(true)
                rebuilt++
            }
        }
        val prefetched = prefetchedStream
        // A prefetched URL is dropped unless it belongs to the current track and that track is
        // playing.
        if (prefetched != null && (prefetched.first != track?.id || !engine.isPlaying())) {
            prefetchedStream = null
            rebuilt++
        }
        // Forgetting failed prefetches lets those tracks try a prefetch again on their next start.
        if (unprefetchable.isNotEmpty()) {
            unprefetchable.clear()
            rebuilt++
        }
        System.err.println(
            "[prefetch] re-minted the pending window ($reason): $rebuilt item(s) rebuilt, the playing item left alone"
        )
        publishState()
    }

    @Synchronized
    fun startQueue(list: List<Track>, startIndex: Int = 0, startPositionMs: Long = 0L) {
        // A queued station reconnect is discarded first, because a new queue replaces the station.
        clearPendingReconnect()
        if (engine == null || list.isEmpty()) return
        finishPauseFade()
        stopPlaybackInternal()
        clearStation()
        stallDetector.reset()
        playQueue = playQueue.withQueue(list, startIndex)
        // A resume offset is kept only when it is positive: with startPositionMs 0 it becomes null
        // and the track starts at 0.
        resumePosition = playQueue.currentTrack()?.id?.takeIf { startPositionMs > 0L }?.let { it to startPositionMs }
        startCurrent()
    }

    // One-shot: the stored pair is cleared even when it does not match. For example, a stored
    // ("a", 30000) asked for "b" returns 0 and is dropped.
    private fun takeResumePosition(trackId: String): Long {
        val pending = resumePosition
        resumePosition = null
        return pending?.takeIf { it.first == trackId }?.second ?: 0L
    }

    @Synchronized
    fun playShuffled(list: List<Track>) {
        if (engine == null || list.isEmpty()) return
        finishPauseFade()
        stopPlaybackInternal()
        clearStation()
        stallDetector.reset()
        // The start item is random among the list's indices; the empty check above keeps that
        // range non-empty.
        playQueue = playQueue.withShuffledQueue(list, keepWorksTogether(), list.indices.random())
        startCurrent()
    }

    @Synchronized
    fun togglePlay(withFade: Boolean = true) {
        clearPendingReconnect()
        val engine = engine ?: return
        // With a remote output the session toggles itself and the local engine is left alone.
        val session = remoteSession
        if (session != null) {
            session.togglePlayPause()
            publishState()
            return
        }
        // During a recovery hold, toggling stops: the hold is cancelled and the engine unloaded,
        // instead of resuming an item that is not loaded.
        if (awaitingRecovery) {
            stopPlaybackInternal()
            engine.stop()
            markHasMedia(false)
            publishState()
            return
        }
        // Read before pendingLoad is cleared. A toggle right after a load is a first start and
        // passes false to fadeOnResume.
        val notFreshlyLoaded = pendingLoad == null
        pendingLoad = null
        // A station is never paused: toggling stops the engine, or restarts the stream from
        // stationStreamUrl.
        if (station != null) {
            if (engine.isPlaying()) {
                engine.stop()
                markHasMedia(false)
            } else {
                stationStreamUrl?.let { startStream(it) }
            }
        } else {
            if (playQueue.isEmpty()) return
            // Toggling during a fade-out reverses it into a fade-in, and the engine never stops.
            if (pauseFader.phase() == PauseFader.Phase.FADING_OUT) {
                // Toggling during a fade-out turns it back into a fade-in.
                stallDetector.onResume()
                pauseFader.fadeIn()
                applyVolumeToEngine()
                ensureFadeTicker()
                publishState()
                return
            }
            if (engine.isPlaying()) {
                stallDetector.onPause()
                val settings = pauseFadeSettings()
                // The fade-out does not pause the engine here. The fader later returns
                // PAUSE_ENGINE_NOW, and handleFadeAction pauses it then.
                if (withFade && PauseFadePolicy.fadeOnPause(settings, true, false)) {
                    autoMixer.cancel()
                    if (!pauseFader.isRunning()) {
                        fadeSeconds = settings.durationSeconds
                    }
                    pauseFader.fadeOut()
                    applyVolumeToEngine()
                    ensureFadeTicker()
                } else {
                    abortPauseFade()
                    engine.pause()
                    autoMixer.cancel()
                }
            } else if (restingAtEnd) {
                playQueue = playQueue.withIndex(0)
                startCurrent()
            } else if (!hasMedia) {
                startCurrent()
            } else {
                stallDetector.onResume()
                val settings = pauseFadeSettings()
                // The fader gain is applied before the engine resumes, so it starts quiet. If
                // resumeEngine refuses because a session took over, the fade is aborted and full
                // volume restored.
                if (withFade && PauseFadePolicy.fadeOnResume(settings, notFreshlyLoaded, false)) {
                    if (!pauseFader.isRunning()) {
                        fadeSeconds = settings.durationSeconds
                    }
                    pauseFader.fadeIn()
                    applyVolumeToEngine()
                    if (resumeEngine()) {
                        ensureFadeTicker()
                    } else {
                        if (pauseFader.abort() == PauseFader.Action.PAUSE_ENGINE_NOW) {
                            engine.pause()
                        }
                        applyVolumeToEngine()
                    }
                } else {
                    resumeEngine()
                }
            }
        }
        publishState()
    }

    // Refuses to play locally while a session is the output. The playhead is anchored at the track
    // position: a stream offset of 60000 with startMs 0 anchors at 60000. The generation bump and
    // watchdog resets make the new stream count as fresh.
    private fun startStream(url: String, startMs: Long = 0L): Boolean {
        val engine = engine ?: return false
        if (remoteSession != null) {
            System.err.println("RenleVo: refusing to play \"$url\" on this machine, the output is elsewhere")
            return false
        }
        resetPauseFade()
        anchorPlayhead(streamOffsetMs + startMs.coerceAtLeast(0L))
        engine.play(url, startMs)
        markHasMedia(true)
        playGeneration += 1L
        eofTracker.reset()
        freezeDetector.reset()
        return true
    }

    // Returns false when there is no engine or when a session is the output.
    private fun resumeEngine(): Boolean {
        val engine = engine ?: return false
        if (remoteSession != null) return false
        resetPauseFade()
        engine.resume()
        return true
    }

    // Updates only the displayed value; the engine and the persisted volume stay unchanged.
    fun updateVolumeDisplay(value: Float) {
        volumeStateFlow.value = value.coerceIn(0.0f, 1.0f)
    }

    @Synchronized
    fun refreshState() {
        publishState()
    }

    // Stops and unloads the engine but keeps the queue, unlike stopAndClear.
    @Synchronized
    fun halt() {
        stopPlaybackInternal()
        engine?.stop()
        markHasMedia(false)
        publishState()
    }

    // Steps with playQueue.next(), the same step onTrackEnded uses, while next() uses skipForward.
    // No fade is finished here.
    @Synchronized
    fun advance() {
        if (station != null || playQueue.isEmpty()) return
        val step = playQueue.next()
        playQueue = step.queue
        if (step.moved) {
            startCurrent()
        } else {
            handleQueueEnd()
        }
    }

    @Synchronized
    fun cueIndex(index: Int) {
        // Moves the current index without loading anything and only republishes; ignored while a
        // station plays or when the index is out of range.
        if (station != null || index !in playQueue.tracks.indices) return
        playQueue = playQueue.withIndex(index)
        publishState()
    }

    @Synchronized
    fun next() {
        clearPendingReconnect()
        val engine = engine ?: return
        if (station != null || playQueue.isEmpty()) return
        finishPauseFade()
        stopPlaybackInternal()
        // When playback rests at the end, "next" starts again from the top.
        if (RestingTransport.onNext(restingAtEnd) == RestingTransport.Action.RESTART_FROM_TOP) {
            playQueue = playQueue.withIndex(0)
            startCurrent()
            return
        }
        val step = playQueue.skipForward()
        playQueue = step.queue
        if (step.moved) {
            startCurrent()
        } else {
            // skipForward could not move, so the engine is unloaded before the end-of-queue policy
            // runs.
            engine.stop()
            markHasMedia(false)
            handleQueueEnd()
        }
    }

    private fun handleQueueEnd() {
        // REST keeps the last item in place and marks resting only for a non-empty queue. STOP
        // reports the last track id to the callback, with any exception swallowed by runCatching,
        // then empties the queue through stopAndClear.
        when (QueueEndPolicy.onQueueEnd(stopAtEndOfQueue())) {
            QueueEndPolicy.Action.REST -> {
                if (!playQueue.isEmpty()) {
                    restingAtEnd = true
                }
                publishState()
            }
            QueueEndPolicy.Action.STOP -> {
                restingAtEnd = false
                playQueue.tracks.lastOrNull()?.id?.let { runCatching { onQueueEndedWithStop(it) } }
                stopAndClear()
            }
        }
    }

    // Used when an auto-mix hold was waiting: the appended item plays at once.
    private fun continueAt(index: Int) {
        autoMixHold = false
        playQueue = playQueue.withIndex(index)
        startCurrent()
    }

    // Leaves the resting state by loading the chosen item without playing it, recorded as
    // pendingLoad, so the user starts it.
    private fun resumeFromRest(index: Int) {
        val engine = engine ?: return
        restingAtEnd = false
        playQueue = playQueue.withIndex(index)
        engine.stop()
        markHasMedia(false)
        applyNormalization()
        loadGeneration += 1L
        recovering = false
        playQueue.currentTrack()?.let { track ->
            val url = streamUrlResolver(track)
            engine.load(url)
            pendingLoad = PendingLoad(track.id, url, 0L)
            markHasMedia(true)
        }
        publishState()
    }

    @Synchronized
    fun rewindOrStepBack() {
        clearPendingReconnect()
        val engine = engine ?: return
        if (station != null || playQueue.isEmpty()) return
        finishPauseFade()
        stopPlaybackInternal()
        // From the resting state, "previous" plays the last item again.
        if (RestingTransport.onPrevious(restingAtEnd) == RestingTransport.Action.PLAY_LAST_TRACK) {
            startCurrent()
            return
        }
        val previous = playQueue.previous()
        val session = remoteSession
        val position = session?.currentPositionMs() ?: engine.positionMs()
        // Past the first three seconds "previous" restarts the current track.
        if ((session == null || session.canSeek()) && (position > 3000L || previous.index == playQueue.index)) {
            if (session != null) {
                session.seekTo(0L)
            } else {
                // Seeking the engine to 0 lands at the start of the current stream, which for an
                // offset transcode is streamOffsetMs into the track, so the playhead is anchored
                // there.
                anchorPlayhead(streamOffsetMs)
                engine.seekTo(0L)
            }
            publishState()
        } else {
            playQueue = previous
            startCurrent()
        }
    }

    /**
     * Steps back one item, whatever the position in the current one; [rewindOrStepBack] restarts
     * an item that has played for more than three seconds instead.
     */
    @Synchronized
    fun previous() {
        clearPendingReconnect()
        if (engine == null) return
        if (station != null || playQueue.isEmpty()) return
        finishPauseFade()
        stopPlaybackInternal()
        // From the resting state this plays the last item again instead of stepping back.
        if (RestingTransport.onPrevious(restingAtEnd) == RestingTransport.Action.PLAY_LAST_TRACK) {
            startCurrent()
            return
        }
        playQueue = playQueue.previous()
        startCurrent()
    }

    @Synchronized
    fun seekTo(positionMs: Long) {
        val engine = engine ?: return
        if (station != null) return
        finishPauseFade()
        stopPlaybackInternal()
        eofTracker.reset()
        freezeDetector.reset()
        stallDetector.onSeek()
        val session = remoteSession
        if (session != null) {
            session.seekTo(positionMs)
            publishState()
            return
        }
        // A stream that already starts at an offset is restarted at the target instead of being
        // seeked.
        if (seekByTranscodeOffset(positionMs)) return
        anchorPlayhead(positionMs.coerceAtLeast(0L))
        engine.seekTo(positionMs)
        publishState()
    }

    /** A transcoded stream cannot seek itself, so it is restarted at the wanted offset. */
    private fun seekByTranscodeOffset(positionMs: Long): Boolean {
        // Only applies when the current stream already starts at an offset; a stream that begins
        // at 0 is seeked by the engine. The URL is rebuilt from the resolver, not from
        // currentStreamUrl. For example, a target of 90000 sets streamOffsetMs to 90000 and plays
        // from the new stream's start.
        if (streamOffsetMs <= 0L) return false
        if (engine == null) return false
        val track = playQueue.currentTrack() ?: return false
        val target = positionMs.coerceAtLeast(0L)
        val url = StreamUrls.withOffset(streamUrlResolver(track), target) ?: return false
        currentStreamUrl = url
        streamOffsetMs = target
        lastPositionMs = target
        startStream(url)
        publishState()
        return true
    }

    @Synchronized
    fun seekToFraction(fraction: Float) {
        val engine = engine ?: return
        if (station != null) return
        val durationMs = if (streamOffsetMs > 0L) {
            (playQueue.currentTrack()?.duration ?: 0) * 1000L
        } else {
            engine.durationMs()
        }
        if (durationMs > 0L) {
            val target = (durationMs * fraction.coerceIn(0.0f, 1.0f)).toLong()
            finishPauseFade()
            stallDetector.onSeek()
            if (seekByTranscodeOffset(target)) return
            anchorPlayhead(target)
            engine.seekTo(target)
            publishState()
        }
    }

    @Synchronized
    fun toggleShuffle() {
        playQueue = playQueue.withShuffle(!playQueue.shuffle, keepWorksTogether())
        publishState()
    }

    @Synchronized
    fun setShuffle(enabled: Boolean) {
        // No-op when the flag already matches, so the shuffle order is not rebuilt.
        if (playQueue.shuffle == enabled) return
        playQueue = playQueue.withShuffle(enabled, keepWorksTogether())
        publishState()
    }

    @Synchronized
    fun cycleRepeat() {
        playQueue = playQueue.cycleRepeat()
        publishState()
    }

    @Synchronized
    fun playIndex(index: Int) {
        if (engine == null) return
        val target = playQueue.withIndex(index)
        // Choosing the current index does nothing, unless a station is playing; then the station
        // is left and the track starts.
        if (target.index == playQueue.index && station == null) return
        finishPauseFade()
        stopPlaybackInternal()
        clearStation()
        playQueue = target
        startCurrent()
    }

    @Synchronized
    fun appendToQueue(list: List<Track>) {
        if (engine == null || list.isEmpty()) return
        // Resting on index 4 of 5 items, appending moves to index 5, the first new item. It plays
        // at once when auto-mix was holding, otherwise it loads paused.
        val wasEmpty = playQueue.isEmpty()
        val wasResting = restingAtEnd
        playQueue = playQueue.append(list)
        if (wasEmpty) {
            startCurrent()
        } else if (wasResting && autoMixHold) {
            continueAt(playQueue.index + 1)
        } else if (wasResting) {
            resumeFromRest(playQueue.index + 1)
        } else {
            publishState()
        }
    }

    @Synchronized
    fun playNext(list: List<Track>) {
        if (engine == null || list.isEmpty()) return
        val wasEmpty = playQueue.isEmpty()
        val wasResting = restingAtEnd
        // The insert position is read before the insert, so it points at the first inserted item.
        val insertAt = playQueue.nextInsertIndex()
        playQueue = playQueue.insertNext(list)
        if (wasEmpty) {
            startCurrent()
        } else if (wasResting && autoMixHold) {
            continueAt(insertAt)
        } else if (wasResting) {
            resumeFromRest(insertAt)
        } else {
            publishState()
        }
    }

    @Synchronized
    fun moveItem(from: Int, to: Int) {
        playQueue = playQueue.move(from, to)
        publishState()
    }

    @Synchronized
    fun removeAt(index: Int) {
        if (engine == null || index !in playQueue.tracks.indices) return
        // While a station plays, removing the queue's current index does not interrupt anything.
        val wasCurrent = index == playQueue.index && station == null
        playQueue = playQueue.remove(index)
        // Removing the last remaining item unloads the engine.
        if (playQueue.isEmpty()) {
            engine?.stop()
            markHasMedia(false)
            publishState()
        } else if (wasCurrent) {
            startCurrent()
        } else {
            publishState()
        }
    }

    @Synchronized
    fun clearUpcoming() {
        playQueue = playQueue.clearUpcoming()
        publishState()
    }

    @Synchronized
    fun stopAndClear() {
        clearPendingReconnect()
        // The remote session is paused too, and the new empty queue keeps the shuffle and repeat
        // settings. applyNormalization then resolves its mode for an empty track list.
        val engine = engine ?: return
        finishPauseFade()
        remoteSession?.pauseIfPlaying()
        stopPlaybackInternal()
        clearStation()
        engine.stop()
        stallDetector.onPause()
        recovering = false
        markHasMedia(false)
        pendingLoad = null
        playQueue = PlayQueue(shuffle = playQueue.shuffle, repeatMode = playQueue.repeatMode)
        applyNormalization()
        publishState()
    }

    @Synchronized
    fun stopFromControls() {
        if (station != null) {
            stopRadio()
        } else {
            stopAndClear()
        }
    }

    @Synchronized
    fun remainingCount(): Int = playQueue.remainingCount()

    /** Restores a saved queue without starting playback. */
    @Synchronized
    fun restoreQueue(list: List<Track>, index: Int, positionMs: Long) {
        val engine = engine ?: return
        // Only restores into an empty queue; the current item is loaded paused at the saved
        // position, clamped to at least 0.
        if (list.isEmpty() || playQueue.tracks.isNotEmpty()) return
        playQueue = playQueue.withQueue(list, index)
        applyNormalization()
        playQueue.currentTrack()?.let { track ->
            val url = streamUrlResolver(track)
            val startMs = positionMs.coerceAtLeast(0L)
            engine.load(url, startMs)
            pendingLoad = PendingLoad(track.id, url, startMs)
            markHasMedia(true)
        }
        publishState()
    }

    @Synchronized
    fun playStation(station: RadioStation, streamUrl: String) {
        // The queue is kept, so stopRadio can return to its current item. Metadata, artwork and
        // reconnect throttling start over for the new station.
        clearPendingReconnect()
        if (engine == null) return
        finishPauseFade()
        stopPlaybackInternal()
        stationArtist = null
        stationTitle = null
        radioArtwork.restart()
        this.station = station
        stationStreamUrl = streamUrl
        recovering = false
        lastReconnectAt = 0L
        wasPlayingBeforeReconnect = false
        pendingLoad = null
        startStream(streamUrl)
        publishState()
    }

    fun resolveStationArtwork(
        streamUrl: String,
        homepageUrl: String?,
        fetcher: StationIconFetcher = StationIconFetcher.shared()
    ) {
        // The icon is fetched outside the lock. applyStationArtwork then drops the result if
        // another station is playing by the time it arrives.
        if (homepageUrl.isNullOrBlank()) return
        coroutineScope.launch {
            val artwork = fetcher.fetch(homepageUrl)
            applyStationArtwork(streamUrl, artwork)
        }
    }

    @Synchronized
    fun applyStationArtwork(streamUrl: String, artworkUrl: String?) {
        val current = station ?: return
        if (stationStreamUrl != streamUrl || artworkUrl.isNullOrBlank()) return
        // Only fills in an icon for a station without cover art, and only when it differs from the
        // current favicon.
        if (current.coverArt.isNullOrEmpty() && current.favicon != artworkUrl) {
            station = current.copy(favicon = artworkUrl)
            publishState()
        }
    }

    @Synchronized
    fun stopRadio() {
        clearPendingReconnect()
        val engine = engine ?: return
        // Ends the station and loads the queue's current item paused, if there is one.
        if (station == null) return
        finishPauseFade()
        clearStation()
        engine.stop()
        markHasMedia(false)
        applyNormalization()
        playQueue.currentTrack()?.let { track ->
            val url = streamUrlResolver(track)
            engine.load(url)
            pendingLoad = PendingLoad(track.id, url, 0L)
            markHasMedia(true)
        }
        publishState()
    }

    @Synchronized
    fun livePositionMs(): Long {
        // A session reports its own position. Otherwise the engine's raw position and playing flag
        // go through the smoother, and without an engine the last published position is returned.
        remoteSession?.let { return it.displayPositionMs() }
        val engine = engine ?: return queue.value.positionMs
        return positionSmoother.smooth(engine.positionMs(), engine.isPlaying())
    }

    fun volumeStateFlow(): StateFlow<Float> = volumeState

    // Runs without the controller lock. Only a local volume is persisted, and during a crossfade
    // the mixer owns the engine volume. Otherwise the engine gets the volume times the fade gain:
    // 0.8 at a gain of 0.5 gives 0.4.
    fun setVolume(value: Float) {
        val volume = value.coerceIn(0.0f, 1.0f)
        volumeStateFlow.value = volume
        if (remoteSession == null) {
            persistVolume(volume)
        }
        if (autoMixer.isTransitioning) {
            autoMixer.setVolume(volume)
            return
        }
        val session = remoteSession
        if (session != null) {
            session.setVolume(volume)
            return
        }
        engine?.setVolume(volume * pauseFader.gain())
    }

    // The fade ticker is stopped under the lock, then the remaining steps run outside it; with
    // engine null afterwards every command returns early.
    fun release() {
        synchronized(this) {
            fadeJob?.cancel()
            fadeJob = null
            abortPauseFade()
        }
        stopPlaybackInternal()
        autoMixer.cancel()
        dropShadowCopy()
        engine?.close()
        engine = null
    }

    // Scales the UI volume by the fader gain; a remote session keeps its own volume.
    private fun applyVolumeToEngine() {
        if (remoteSession != null) return
        engine?.setVolume(volumeStateFlow.value * pauseFader.gain())
    }

    // Volume is reapplied only if the fader was, or still is, away from idle, so an idle reset
    // sends no redundant setVolume.
    private fun resetPauseFade() {
        val wasIdle = pauseFader.phase() == PauseFader.Phase.IDLE
        pauseFader.reset()
        if (!wasIdle || pauseFader.phase() != PauseFader.Phase.IDLE) {
            applyVolumeToEngine()
        }
        ensureFadeTicker()
    }

    // Only PAUSE_ENGINE_NOW matters: a finished fade-out pauses the engine and republishes.
    private fun handleFadeAction(action: PauseFader.Action) {
        if (action != PauseFader.Action.PAUSE_ENGINE_NOW) return
        engine?.pause()
        System.err.println("[PAUSE_FADE] faded out, engine paused")
        publishState()
    }

    // Jumps any fade to its end. A completed fade-out pauses the engine right away, so commands
    // that follow start from a settled state.
    private fun finishPauseFade() {
        val wasIdle = pauseFader.phase() == PauseFader.Phase.IDLE
        val action = pauseFader.complete()
        if (!wasIdle || pauseFader.phase() != PauseFader.Phase.IDLE) {
            applyVolumeToEngine()
        }
        handleFadeAction(action)
    }

    // Like finishPauseFade, but through abort, and without republishing when the engine is paused.
    private fun abortPauseFade() {
        val wasIdle = pauseFader.phase() == PauseFader.Phase.IDLE
        val action = pauseFader.abort()
        if (!wasIdle || pauseFader.phase() != PauseFader.Phase.IDLE) {
            applyVolumeToEngine()
        }
        if (action == PauseFader.Action.PAUSE_ENGINE_NOW) {
            engine?.pause()
        }
    }

    @Synchronized
    fun tickPauseFade(elapsedSeconds: Double) {
        val engine = engine
        val playing = engine != null && engine.isPlaying() && !engine.isBuffering()
        val action = pauseFader.tick(elapsedSeconds, fadeSeconds, playing)
        handleFadeAction(action)
        applyVolumeToEngine()
        if (action == PauseFader.Action.REACHED_FULL) {
            publishState()
        }
    }

    // At most one ticker runs. It measures real time between its roughly 10 ms wakes: 12 ms gives
    // a tick of 0.012 s. The job clears itself and exits once the fader stops running.
    private fun ensureFadeTicker() {
        if (!fadeTickerEnabled || !pauseFader.isRunning()) return
        if (fadeJob?.isActive == true) return
        fadeJob = coroutineScope.launch {
            var last = System.nanoTime()
            while (true) {
                delay(10L)
                val now = System.nanoTime()
                val elapsed = (now - last) / 1E09
                last = now
                val running = synchronized(this@PlaybackController) {
                    tickPauseFade(elapsed)
                    val running = pauseFader.isRunning()
                    if (!running) {
                        fadeJob = null
                    }
                    running
                }
                if (!running) return@launch
            }
        }
    }

    // Forgets the station and its metadata and clears the radio artwork; the engine is not
    // touched.
    private fun clearStation() {
        station = null
        stationStreamUrl = null
        stationArtist = null
        stationTitle = null
        radioArtwork.clear()
    }

    @Synchronized
    fun applySettings(
        audio: AudioSettings,
        normalization: ReplayGainSettings,
        bitPerfect: Boolean,
        outputModule: String?,
        outputDevice: String?,
        autoMix: Crossfade
    ) {
        // Output is reselected only when the module or device changed, and only on a
        // VlcMediaPlayer engine. The wanted device is matched against the listed ids; with no
        // match the module's default is used.
        if (outputModule != this.outputModule || outputDevice != this.outputDevice) {
            this.outputModule = outputModule
            this.outputDevice = outputDevice
            (engine as? VlcMediaPlayer)?.let { native ->
                val device = OutputDeviceMatcher.match(outputDevice, native.listDevices(outputModule).map { it.id })
                if (device == null && !outputDevice.isNullOrBlank()) {
                    System.err.println(
                        "[audio] output device '$outputDevice' is not present, using the module's default until it returns"
                    )
                }
                native.selectOutput(outputModule, device)
            }
        }
        this.bitPerfect = bitPerfect
        this.normalization = normalization
        // Passing bitPerfect into outputFormat lets bit-perfect mode change the format given to
        // the engine.
        engine?.configure(audio.outputFormat(bitPerfect), audio.bufferSize, audio.resampleQuality)
        autoMixSettings = autoMix
        applyNormalization()
    }

    /** Puts the equalizer [settings] on the engine: the ten band gains in effect and the preamp; off while bit-perfect. */
    @Synchronized
    fun setEqualizer(settings: EqualizerSettings) {
        engine?.setEqualizer(settings.enabled && !bitPerfect, settings.computeBandGains(), settings.preampDb)
    }

    // Empty for engines other than VlcMediaPlayer; outputDevices below works the same way.
    fun outputModules(): List<VlcMediaPlayer.AudioOutput> =
        (engine as? VlcMediaPlayer)?.listOutputs() ?: emptyList()

    fun outputDevices(module: String?): List<VlcMediaPlayer.OutputDevice> =
        (engine as? VlcMediaPlayer)?.listDevices(module) ?: emptyList()

    // The gain mode is resolved against the whole queue's tracks and forced OFF while bit-perfect.
    private fun applyNormalization() {
        val engine = engine ?: return
        val settings = normalization ?: return
        // The next state update hands the engine the track's gain under the new settings.
        gainApplied = null
        engine.setGainMode(
            if (bitPerfect) ReplayGainMode.OFF else GainModeResolver.resolve(settings.mode, playQueue.tracks),
            settings
        )
    }

    /** Swallows the engine's own end event when the watchdog already ended that item. */
    private fun consumeWatchdogEcho(): Boolean {
        // Clears the mark either way. For example, if the watchdog ended an item at t=10000, an
        // engine end at 11500 is swallowed and one at 12500 is handled.
        val endedAt = watchdogEndedAt ?: return false
        watchdogEndedAt = null
        if (wallClock() - endedAt > 2000L) return false
        System.err.println("[EOF_WATCHDOG] late end event for the item the watchdog already ended, ignored")
        return true
    }

    private fun onTrackEnded() {
        // The sleep timer decides first. NEXT_TRACK_PAUSED advances and loads paused,
        // SAME_TRACK_PAUSED reloads the current item paused, and the other outcomes continue the
        // queue.
        val position = SleepTimer.Controller.queuePosition(
            playQueue.index,
            playQueue.tracks.size,
            playQueue.repeatMode == RepeatMode.ONE,
            playQueue.repeatMode == RepeatMode.ALL
        )
        when (SleepTimer.Controller.outcome(sleepTimer.mode(), position)) {
            SleepTimer.Outcome.NEXT_TRACK_PAUSED -> {
                playQueue = playQueue.next().queue
                pauseOnCurrent()
            }
            SleepTimer.Outcome.SAME_TRACK_PAUSED -> pauseOnCurrent()
            SleepTimer.Outcome.PLAY_ON, SleepTimer.Outcome.QUEUE_ENDED -> {
                val step = playQueue.next()
                playQueue = step.queue
                // The song ended while fading out to a pause, so the next item is loaded paused
                // instead of started.
                if (step.moved && pauseFader.phase() == PauseFader.Phase.FADING_OUT) {
                    finishPauseFade()
                    pauseOnCurrent("[PAUSE_FADE] the song ended during the fade-out")
                    return
                }
                if (step.moved) {
                    startCurrent()
                } else if (QueueEndPolicy.shouldAutoMix(autoMixOn(), true, station != null) && !playQueue.isEmpty()) {
                    restingAtEnd = true
                    autoMixHold = true
                    autoMixJob?.cancel()
                    autoMixJob = coroutineScope.launch {
                        delay(45000L)
                        releaseAutoMixHold()
                    }
                    publishState()
                } else {
                    handleQueueEnd()
                }
            }
        }
    }

    @Synchronized
    fun releaseAutoMixHold() {
        autoMixJob?.cancel()
        autoMixJob = null
        if (!autoMixHold) return
        autoMixHold = false
        if (restingAtEnd && !playQueue.isEmpty()) {
            handleQueueEnd()
        }
    }

    /** Loads the current item without playing it. */
    private fun pauseOnCurrent(reason: String = "[sleep] end of track") {
        // A different track resets the recovery counters and shadow copy, as startCurrent does.
        // Offsets are zeroed because the item is loaded from its start.
        val engine = engine ?: return
        restingAtEnd = false
        val track = playQueue.currentTrack()
        if (track == null) {
            publishState()
            return
        }
        if (!StreamFailure.sameItem(recoveryTrackId, track.id)) {
            recoveryTrackId = track.id
            retryAttempts = 0
            dropShadowCopy()
            holdRounds = 0
        }
        engine.stop()
        markHasMedia(false)
        applyNormalization()
        loadGeneration += 1L
        recovering = false
        val url = streamUrlResolver(track)
        currentStreamUrl = url
        lastPositionMs = 0L
        streamOffsetMs = 0L
        engine.load(url)
        pendingLoad = PendingLoad(track.id, url, 0L)
        markHasMedia(true)
        System.err.println("$reason: \"${track.title}\" current, paused")
        publishState()
    }

    // Watchdogs only judge a locally loaded queue item that is playing or buffering, not held for
    // recovery and not waiting for a prefetch.
    private fun isWatchable(engine: AudioPlayer): Boolean =
        (engine.isPlaying() || engine.isBuffering()) && engine.isLoaded() && hasMedia && station == null &&
            remoteSession == null && !awaitingRecovery && !preparing

    /** Ends the item itself when the engine never reports the end of a stream. */
    private fun checkEndWatchdog() {
        // The tracker is reset whenever the item is not watchable, resting or mixing, so its
        // timing restarts cleanly.
        val engine = engine
        val track = playQueue.currentTrack()
        if (engine == null || track == null || !isWatchable(engine) || restingAtEnd || autoMixer.isBusy) {
            eofTracker.reset()
            return
        }
        val position = engine.positionMs()
        val url = currentStreamUrl
        val duration = engine.durationMs()
        val sample = EofWatchdog.Sample(
            duration.takeIf { it > 0L },
            position,
            url != null && !StreamUrls.isTranscoded(url)
        )
        // Expected length of the current stream: a 200 s track at offset 50000 expects 150000 ms;
        // an unknown duration gives null.
        val expectedMs = track.duration?.takeIf { it > 0 }?.let { it * 1000L - streamOffsetMs }
        val now = wallClock()
        val endedAt = eofTracker.check(true, playGeneration, position, sample, expectedMs, now) ?: return
        System.err.println(EofWatchdog.Sample.describe(track.id, 3000L, position, endedAt, sample))
        // Marked before onTrackEnded, so the engine's own late end event for this item is
        // swallowed.
        watchdogEndedAt = now
        onTrackEnded()
        val current = this.engine
        // If ending the item left playback resting, an engine still running is paused.
        if (restingAtEnd && current != null && (current.isPlaying() || current.isBuffering())) {
            current.pause()
            publishState()
        }
    }

    // Only transcoded streams are probed. Returns true when it restarted the stream.
    private fun checkFreeze(): Boolean {
        val engine = engine
        val track = playQueue.currentTrack()
        val url = currentStreamUrl
        if (engine == null || track == null || !isWatchable(engine) || !StreamUrls.isTranscoded(url) ||
            autoMixer.isBusy
        ) {
            return false
        }
        val position = engine.positionMs()
        // A move of 50 ms or more since the last probe resets the detector, so only a position
        // stuck across polls can count as frozen.
        if (Math.abs(position - lastFreezeProbeMs) >= 50L) {
            freezeDetector.reset()
        }
        lastFreezeProbeMs = position
        // Same remaining-length rule as the end watchdog, falling back to the engine's duration.
        val durationMs = track.duration?.takeIf { it > 0 }?.let { it * 1000L - streamOffsetMs } ?: engine.durationMs()
        if (!freezeDetector.isFrozen(true, position, position, durationMs, wallClock())) return false
        recoverStreamAt(streamOffsetMs + position)
        return true
    }

    private fun checkStall(): Boolean {
        val engine = engine
        val track = playQueue.currentTrack()
        val watchable = engine != null && track != null && isWatchable(engine) && !restingAtEnd &&
            !autoMixer.isBusy
        // The last argument says whether another item follows: index 2 of 5 gives true, and the
        // last item gives true only under repeat ALL.
        val verdict = stallDetector.check(
            watchable,
            false,
            loadGeneration,
            engine?.positionMs() ?: 0L,
            wallClock(),
            playQueue.repeatMode,
            playQueue.index + 1 < playQueue.tracks.size || playQueue.repeatMode == RepeatMode.ALL && !playQueue.isEmpty()
        )
        // A recovery counts as over once audio flows again, which ends the buffering state shown.
        if (recovering && stallDetector.isFlowing()) {
            recovering = false
            publishState()
        }
        if (verdict == StallWatch.Verdict.WAIT) return false
        System.err.println(stallDetector.describe(track!!.id))
        when (verdict) {
            // RETRY restarts the stream at the current track position. SKIP advances. GIVE_UP
            // pauses and stops any crossfade.
            StallWatch.Verdict.RETRY -> recoverStreamAt(streamOffsetMs + engine!!.positionMs())
            StallWatch.Verdict.SKIP -> next()
            StallWatch.Verdict.GIVE_UP -> {
                recovering = false
                engine!!.pause()
                autoMixer.cancel()
                publishState()
            }
            StallWatch.Verdict.WAIT -> {}
        }
        return true
    }

    // Prefers a transcode URL starting at the position. If one cannot be built, the same URL is
    // replayed and seeked to the position, with no offset.
    private fun recoverStreamAt(positionMs: Long) {
        val url = currentStreamUrl ?: return
        val track = playQueue.currentTrack() ?: return
        stallDetector.onRecoverySeek()
        recovering = true
        System.err.println(
            "[STREAM_RECOVERY_SEEK] \"${track.title}\" froze at ${positionMs}ms, restarting the stream there"
        )
        val offsetUrl = StreamUrls.withOffset(url, positionMs)
        if (offsetUrl != null) {
            currentStreamUrl = offsetUrl
            streamOffsetMs = positionMs
            startStream(offsetUrl)
        } else {
            streamOffsetMs = 0L
            startStream(url, positionMs)
        }
        publishState()
    }

    // Gives the crossfader a snapshot: the published state, the live position, and a local file
    // from the shadow copy when LocalCopies allows it.
    private fun mixSnapshot(): DeckCrossfader.Tick {
        val state = queue.value
        val track = state.queue.getOrNull(state.currentIndex)
        val localFile = track?.let {
            LocalCopies.mixSource(currentStreamUrl, it.id, shadowCopy?.second, shadowCopy?.first) { path ->
                isLocalFile(path)
            }
        }
        val settings = autoMixSettings
        val bitPerfect = bitPerfect
        val trackId = track?.id
        val index = state.currentIndex
        // A next item exists within the queue: index 3 of 5 gives true, index 4 gives false.
        // Repeat is not counted here.
        val hasNext = state.currentIndex >= 0 && state.currentIndex < state.queue.size - 1
        val durationMs = state.durationMs
        val positionMs = livePositionMs()
        // Mixing is allowed only while playing locally and with no pause fade running.
        val canMix = if (state.isPlaying && remoteSession == null) {
            val fading = synchronized(this) { pauseFader.isRunning() }
            !fading
        } else {
            false
        }
        val isRadio = state.isRadio || station != null
        val repeatOne = state.repeatMode == RepeatMode.ONE
        val volume = volumeStateFlow.value
        val stalled = stalled
        val sleepArmed = sleepTimer.isArmed()
        return DeckCrossfader.Tick(
            settings, bitPerfect, trackId, index, hasNext, durationMs, positionMs, canMix, isRadio, repeatOne,
            localFile, volume, stalled, sleepArmed, track?.title
        )
    }

    /** A shadow copy may only be deleted once the mixer no longer reads it. */
    private fun onMixFileInUse(path: String?) {
        // A path means a file is being read. Null means reading ended, so a deferred file is
        // deleted unless it is still the current shadow copy.
        mixFileInUse = path
        if (path != null) return
        val pending = pendingDelete ?: return
        pendingDelete = null
        if (LocalCopies.isDisposable(pending, shadowCopy?.second)) {
            runCatching { File(URI(pending)).delete() }
        }
    }

    // Ends resting and auto-mix hold and bumps the load generation, so watchdogs treat what
    // follows as a new item.
    private fun startCurrent() {
        val engine = engine ?: return
        restingAtEnd = false
        autoMixHold = false
        val track = playQueue.currentTrack()
        if (track == null) {
            publishState()
            return
        }
        loadGeneration += 1L
        recovering = false
        val session = remoteSession
        // With a session the local engine is unloaded, state is published before the remote start,
        // and the resume offset is applied by a remote seek.
        if (session != null) {
            engine.stop()
            markHasMedia(false)
            publishState()
            session.start(track)
            val resumeAt = takeResumePosition(track.id)
            if (resumeAt > 0L) {
                session.seekTo(resumeAt)
                publishState()
            }
            return
        }
        applyNormalization()
        pendingLoad = null
        // Recovery counters and the shadow copy belong to one item and are reset when a different
        // track starts.
        if (!StreamFailure.sameItem(recoveryTrackId, track.id)) {
            recoveryTrackId = track.id
            retryAttempts = 0
            dropShadowCopy()
            holdRounds = 0
        }
        val url = streamUrlResolver(track)
        // When a prefetch starts, playback waits for it; the prefetch coroutine calls startCurrent
        // again once it settles.
        if (prefetchIfNeeded(track, url)) return
        val playUrl = prefetchedStream?.takeIf { it.first == track.id }?.second ?: url
        val resumeAt = takeResumePosition(track.id)
        currentStreamUrl = playUrl
        lastPositionMs = resumeAt
        streamOffsetMs = 0L
        startStream(playUrl, resumeAt)
        publishState()
    }

    /** Starts a transcode prefetch when the stream needs one; playback starts once it settles. */
    private fun prefetchIfNeeded(track: Track, url: String): Boolean {
        // Prefetch is skipped when it is not needed, already done for this track, known to fail,
        // or when the output is remote. While it runs, preparing makes the UI show a busy, playing
        // state.
        if (!PrefetchRules.needsPrefetch(url)) return false
        if (prefetchedStream?.first == track.id) return false
        if (track.id in unprefetchable) return false
        if (remoteSession != null) return false
        val engine = engine ?: return false
        engine.stop()
        markHasMedia(false)
        preparing = true
        currentStreamUrl = url
        lastPositionMs = 0L
        streamOffsetMs = 0L
        publishState()
        val trackId = track.id
        val queueIds = playQueue.tracks.map { it.id }
        prefetchedStream = null
        prefetchJob?.cancel()
        prefetchJob = coroutineScope.launch {
            // A prefetch that throws or exceeds 60 s counts as failed.
            val prefetched = runCatching {
                withTimeoutOrNull(60000L) { prefetchTranscode(track, url) }
            }.getOrNull()
            synchronized(this@PlaybackController) {
                // A cancelled job exits under the lock without changing anything.
                if (!isActive) return@launch
                preparing = false
                // The result is used only if the same track is current in an unchanged queue. A
                // failure marks the track unprefetchable, so the new startCurrent streams it
                // directly instead of prefetching again.
                if (playQueue.currentTrack()?.id == trackId && playQueue.tracks.map { it.id } == queueIds) {
                    if (remoteSession != null) {
                        publishState()
                    } else {
                        if (prefetched != null) {
                            prefetchedStream = trackId to prefetched
                        } else {
                            unprefetchable.add(trackId)
                        }
                        startCurrent()
                    }
                } else {
                    publishState()
                }
            }
        }
        return true
    }

    private fun cancelPrefetch() {
        prefetchJob?.cancel()
        prefetchJob = null
        preparing = false
    }

    // True means the end event was consumed. A Report verdict returns false, so onEnded continues
    // with the normal end of track.
    private fun handleEndReached(): Boolean {
        val track = playQueue.currentTrack() ?: return false
        if (awaitingRecovery) {
            System.err.println("RenleVo: end event for \"${track.title}\" arrived during the recovery hold, swallowed")
            return true
        }
        val url = currentStreamUrl
        val durationMs = (track.duration ?: 0) * 1000L
        val positionMs = lastPositionMs
        return when (
            val verdict = StreamEndClassifier.classify(
                StreamEndClassifier.Event.END_REACHED, track.id, false, url, positionMs, durationMs, retryAttempts > 0
            )
        ) {
            is StreamFailure.Verdict.Report -> {
                System.err.println(verdict.message)
                false
            }
            StreamFailure.Verdict.Recover -> recover(positionMs, durationMs)
        }
    }

    private fun recover(positionMs: Long, durationMs: Long): Boolean {
        if (engine == null) return false
        val track = playQueue.currentTrack() ?: return false
        // The ladder picks the next rung from the attempts so far and whether a shadow copy of
        // this track exists. With no rung, or no usable URL, the item is held.
        val step = RecoveryLadder.nextStep(retryAttempts, false, shadowCopy?.first == track.id)
            ?: return holdForRecovery(positionMs, durationMs)
        // Ladder URLs are derived from the resolver's URL when it is transcoded, otherwise from
        // the URL currently playing.
        val source = streamUrlResolver(track).takeIf { StreamUrls.isTranscoded(it) } ?: currentStreamUrl
        val recoveryUrl = when (step) {
            RecoveryLadder.Step.RAW_SOURCE -> StreamUrls.rawSource(source)
            RecoveryLadder.Step.TRANSCODE_OFFSET -> StreamUrls.withOffset(source, positionMs)
            RecoveryLadder.Step.SHADOW_FILE -> shadowCopy?.takeIf { it.first == track.id }?.second
        } ?: return holdForRecovery(positionMs, durationMs)
        retryAttempts++
        System.err.println(
            "RenleVo: stream for \"${track.title}\" ended at ${positionMs}ms of ${durationMs}ms, recovering by $step from ${positionMs / 1000}s (attempt $retryAttempts)"
        )
        currentStreamUrl = recoveryUrl
        // Raw and shadow sources seek within the stream. A transcode offset starts a stream at the
        // position: 95000 gives streamOffsetMs 95000 while the engine plays from 0.
        when (step) {
            RecoveryLadder.Step.RAW_SOURCE -> {
                streamOffsetMs = 0L
                startStream(recoveryUrl, positionMs)
            }
            RecoveryLadder.Step.TRANSCODE_OFFSET -> {
                streamOffsetMs = positionMs
                startStream(recoveryUrl)
            }
            RecoveryLadder.Step.SHADOW_FILE -> {
                streamOffsetMs = 0L
                startStream(recoveryUrl, positionMs)
            }
        }
        awaitingRecovery = false
        publishState()
        return true
    }

    /** Keeps the item in place and retries the ladder later, up to the ladder's round limit. */
    private fun holdForRecovery(positionMs: Long, durationMs: Long): Boolean {
        // Once canHold refuses, returns false so the caller moves on. Each round unloads the item
        // and tries again 15 s later with retryAttempts reset to 0, so the ladder starts from its
        // first rung.
        val track = playQueue.currentTrack() ?: return false
        if (!RecoveryLadder.canHold(holdRounds)) {
            System.err.println(
                "RenleVo: stream for \"${track.title}\" was held at ${positionMs}ms of ${durationMs}ms for $holdRounds rounds and never came back, advancing"
            )
            stopPlaybackInternal()
            return false
        }
        holdRounds++
        awaitingRecovery = true
        heldPositionMs = positionMs
        val trackId = track.id
        System.err.println(
            "RenleVo: keeping \"${track.title}\" at ${positionMs / 1000}s, hold round $holdRounds/8, retrying in 15s"
        )
        engine?.stop()
        markHasMedia(false)
        publishState()
        holdJob?.cancel()
        holdJob = coroutineScope.launch {
            delay(15000L)
            synchronized(this@PlaybackController) {
                if (awaitingRecovery && playQueue.currentTrack()?.id == trackId) {
                    retryAttempts = 0
                    // If recovery still fails after the wait, the queue steps on, or just
                    // republishes when it cannot move.
                    if (!recover(positionMs, durationMs)) {
                        val step = playQueue.next()
                        playQueue = step.queue
                        if (step.moved) {
                            startCurrent()
                        } else {
                            publishState()
                        }
                    }
                }
            }
        }
        return true
    }

    // Cancels work tied to the current item (prefetch and recovery hold) without touching the
    // engine.
    private fun stopPlaybackInternal() {
        cancelPrefetch()
        holdJob?.cancel()
        holdJob = null
        awaitingRecovery = false
        heldPositionMs = 0L
    }

    // During a hold the frozen position is shown. Otherwise PositionFallback chooses between the
    // engine's position and the last published one, both relative to the stream, and the offset is
    // added back: offset 60000 with engine 5000 gives 65000.
    private fun displayPosition(engine: AudioPlayer): Long {
        if (awaitingRecovery) return heldPositionMs
        val position = PositionFallback.resolve(
            engine.isLoaded(),
            engine.positionMs(),
            (queue.value.positionMs - streamOffsetMs).coerceAtLeast(0L)
        )
        return streamOffsetMs + position
    }

    // The pending pair is taken under the lock; playStation then takes the lock itself.
    fun retryPendingReconnect() {
        val pending = synchronized(this) {
            val pending = pendingReconnect ?: return
            pendingReconnect = null
            pending
        }
        playStation(pending.first, pending.second)
    }

    private fun clearPendingReconnect() {
        pendingReconnect = null
    }

    private fun reconnectStation() {
        val station = station ?: return
        val streamUrl = stationStreamUrl ?: return
        val now = System.currentTimeMillis()
        // The throttle takes the time since the last reconnect, with a 15000 ms gap. A refusal
        // queues a retry only if the station was playing; for example, 8 s after the last
        // reconnect it is refused.
        if (!ReconnectThrottle.allows(true, true, if (lastReconnectAt == 0L) null else now - lastReconnectAt, 15000L)) {
            if (RadioRetryPolicy.shouldResumeLater(wasPlayingBeforeReconnect || queue.value.isPlaying)) {
                pendingReconnect = station to streamUrl
            }
            publishState()
            return
        }
        wasPlayingBeforeReconnect = queue.value.isPlaying
        lastReconnectAt = now
        // The restart waits 2 s and only happens if the same station, matched by name, is still
        // current.
        coroutineScope.launch {
            delay(2000L)
            synchronized(this@PlaybackController) {
                if (this@PlaybackController.station?.name == station.name) {
                    startStream(streamUrl)
                    publishState()
                }
            }
        }
        publishState()
    }

    // Each pass publishes while something plays, may start a shadow download, waits 500 ms, then
    // runs poll.
    private fun startPolling() {
        coroutineScope.launch {
            while (true) {
                if (engine?.isPlaying() == true || remoteOutput() != null) {
                    synchronized(this@PlaybackController) { publishState() }
                }
                maybeDownloadShadow()
                delay(500L)
                poll()
            }
        }
    }

    // The freeze check runs before the stall check and both always run. The crossfader ticks
    // outside the lock, and the end watchdog runs last.
    fun poll() {
        val stalled = synchronized(this) {
            val frozen = checkFreeze()
            checkStall() || frozen
        }
        this.stalled = stalled
        autoMixer.tick()
        synchronized(this) {
            checkEndWatchdog()
        }
    }

    /** Downloads a complete local copy of a transcoded track so recovery can work offline. */
    private fun maybeDownloadShadow() {
        // Only while a transcoded queue item plays locally, with no hold or prefetch, and once per
        // track. The download uses the raw source when one can be derived.
        synchronized(this) {
            if (awaitingRecovery || preparing) return
            if (remoteSession != null || station != null) return
            if (engine?.isPlaying() != true) return
            val track = playQueue.currentTrack() ?: return
            if (shadowTrackId == track.id) return
            val url = currentStreamUrl ?: return
            if (!StreamUrls.isTranscoded(url)) return
            val source = StreamUrls.rawSource(url) ?: url
            shadowTrackId = track.id
            dropShadowCopy(true)
            val trackId = track.id
            shadowJob = coroutineScope.launch {
                val path = runCatching { downloadShadow(track, source) }.getOrNull()
                synchronized(this@PlaybackController) {
                    // The file is kept only if the same track is still current when the download
                    // finishes.
                    if (path != null && playQueue.currentTrack()?.id == trackId) {
                        shadowCopy = trackId to path
                        System.err.println(
                            "RenleVo: a complete copy of \"${track.title}\" is on disk, so a recovery no longer needs the network"
                        )
                    }
                }
            }
        }
    }

    // A file the crossfader is reading is queued for deletion instead of being removed now.
    // keepTrackId keeps the marker so the same track is not downloaded again.
    private fun dropShadowCopy(keepTrackId: Boolean = false) {
        shadowJob?.cancel()
        shadowJob = null
        shadowCopy?.second?.let { path ->
            if (LocalCopies.isInUse(path, mixFileInUse)) {
                pendingDelete = path
            } else {
                runCatching { File(URI(path)).delete() }
            }
        }
        shadowCopy = null
        if (!keepTrackId) {
            shadowTrackId = null
        }
    }

    // The track and mode whose ReplayGain the engine has.
    private var gainApplied: Pair<String?, ReplayGainMode>? = null

    /** Hands the engine the playing track's ReplayGain when the track or the mode changed. */
    private fun applyTrackGain(engine: AudioPlayer) {
        // Skips the engine call when both track and mode match what was last sent;
        // applyNormalization clears gainApplied to force a resend. While a station plays the track
        // is null.
        val settings = normalization
        val track = playQueue.currentTrack()?.takeIf { station == null }
        val mode = if (bitPerfect || settings == null) ReplayGainMode.OFF else GainModeResolver.resolve(settings.mode, playQueue.tracks)
        if (gainApplied == track?.id to mode) return
        gainApplied = track?.id to mode
        engine.setTrackGain(settings?.let { ReplayGainOptions.gainDbFor(track, mode, it) } ?: 0f)
    }

    // Pushes the track gain, refreshes lastPositionMs, advances the playhead clock and assembles
    // the snapshot. It runs after every change, so the UI never reads fields directly.
    private fun publishState() {
        val engine = engine
        engine?.let { applyTrackGain(it) }
        val station = station
        val session = remoteSession
        if (engine?.isPlaying() == true) {
            lastPositionMs = displayPosition(engine)
            if (lastPositionMs > 0L) {
                unservableSkips = 0
            }
        }
        val rawPosition = if (session == null) engine?.let { displayPosition(it) } else null
        val playheadMs = synchronized(this) {
            // The playhead clock runs only for local queue playback and is re-anchored with no
            // position when the track changed; otherwise it is reset and null is published.
            if (station == null && session == null && engine != null && rawPosition != null) {
                if (playQueue.currentTrack()?.id != anchoredTrackId) {
                    anchorPlayhead(null)
                }
                playheadClock.update(rawPosition, playheadClockMs(), engine.isLoaded())
            } else {
                playheadClock.anchor(null, playheadClockMs())
                null
            }
        }
        val tracks = playQueue.tracks
        val index = playQueue.index
        // Holds and prefetches count as playing so the UI stays in a playing, busy state, and a
        // fade-out counts as paused from its start.
        val playing = when {
            session != null -> session.isPlaying()
            awaitingRecovery || preparing -> true
            pauseFader.phase() == PauseFader.Phase.FADING_OUT -> false
            else -> engine?.isPlaying() ?: false
        }
        val buffering = when {
            session != null -> false
            awaitingRecovery -> true
            recovering && station == null -> true
            else -> engine?.isBuffering() ?: false
        }
        val isPreparing = preparing
        val positionMs = session?.currentPositionMs() ?: rawPosition ?: 0L
        // For a plain stream, DurationResolver reconciles the engine and metadata durations. For
        // held, preparing or offset streams only the metadata length is used: 240 s gives 240000.
        val durationMs = when {
            station != null -> 0L
            session != null -> session.durationMs()
            !awaitingRecovery && !preparing && streamOffsetMs <= 0L -> {
                val engineDuration = engine?.durationMs() ?: 0L
                val metaDuration = playQueue.currentTrack()?.duration ?: 0
                (DurationResolver.effectiveSeconds(engineDuration / 1000.0, metaDuration * 1000L / 1000.0) * 1000.0).toLong()
            }
            else -> (playQueue.currentTrack()?.duration ?: 0) * 1000L
        }
        val bufferedMs = if (session != null) 0L else engine?.bufferedMs() ?: 0L
        val resting = restingAtEnd
        val shuffle = playQueue.shuffle
        val repeatMode = playQueue.repeatMode
        val stationState = station?.copy(
            nowPlayingArtist = stationArtist,
            nowPlayingTitle = stationTitle,
            trackArtworkUrl = radioArtwork.artworkUrl(),
            trackInfo = radioArtwork.trackInfo()
        )
        val isRadio = station != null
        val canSeek = session?.canSeek() ?: true
        val controllable = session?.isControllable() ?: true
        val status = engineStatus
        queue.value = PlayerState(
            tracks, index, playing, buffering, isPreparing, positionMs, durationMs, shuffle, repeatMode,
            stationState, bufferedMs, resting, isRadio, canSeek, controllable, status, playheadMs
        )
    }

    // Any malformed URI or failed file check counts as not local.
    private fun isLocalFile(uri: String): Boolean =
        runCatching { File(URI(uri)).isFile }.getOrDefault(false)

    companion object

    private inner class EngineListener : AudioPlayer.PlayerListener {
        /**
         * A station's end means the connection dropped, so it reconnects. A queue item first
         * checks for a watchdog echo, then recovery, then ends normally.
         */
        override fun onEnded() {
            synchronized(this@PlaybackController) {
                if (station == null) {
                    if (consumeWatchdogEcho()) return
                    if (handleEndReached()) return
                    onTrackEnded()
                    return
                }
                reconnectStation()
            }
        }

        override fun onError() {
            handleStreamFailure(StreamEndClassifier.Event.ENCOUNTERED_ERROR)
        }

        override fun onInterrupted() {
            handleStreamFailure(StreamEndClassifier.Event.STOPPED_UNEXPECTED)
        }

        /**
         * Stations reconnect on any failure. For queue items, the position is the held one during
         * a hold, and an earlier retry also counts as recovery in progress.
         */
        private fun handleStreamFailure(event: StreamEndClassifier.Event) {
            synchronized(this@PlaybackController) {
                if (station != null) {
                    reconnectStation()
                    return
                }
                val track = playQueue.currentTrack()
                if (track == null) {
                    System.err.println(
                        StreamFailure.Verdict.Report("no-current-item", "$event with nothing queued").message
                    )
                    publishState()
                    return
                }
                val duringRecovery = awaitingRecovery || retryAttempts > 0
                val positionMs = if (awaitingRecovery) heldPositionMs else lastPositionMs
                val durationMs = (track.duration ?: 0) * 1000L
                when (
                    val verdict = StreamEndClassifier.classify(
                        event, track.id, false, currentStreamUrl, positionMs, durationMs, duringRecovery
                    )
                ) {
                    is StreamFailure.Verdict.Report -> {
                        System.err.println(verdict.message)
                        // An unservable item is skipped only when the classifier and skip rules
                        // allow it, given the remaining items, the skips so far and whether the
                        // server is reachable.
                        if (StreamEndClassifier.shouldSkipUnservable(
                                verdict,
                                playQueue.remainingCount() > 0,
                                unservableSkips,
                                serverUnreachable()
                            )
                        ) {
                            unservableSkips += 1
                            System.err.println(
                                "RenleVo: the server cannot serve ${track.id} (\"${track.title}\"), skipping to the next track"
                            )
                            onSkippedUnservable(track)
                            next()
                        } else {
                            publishState()
                        }
                    }
                    StreamFailure.Verdict.Recover -> {
                        System.err.println(
                            "RenleVo: \"${track.title}\" raised $event at ${positionMs / 1000}s" +
                                (if (duringRecovery) " during recovery" else "") + ", consulting the ladder"
                        )
                        // When recovery declines, the item simply stays as it is and state is
                        // republished.
                        if (!recover(positionMs, durationMs)) {
                            publishState()
                        }
                    }
                }
            }
        }

        /**
         * Every engine state change republishes the snapshot.
         */
        override fun onStateChanged() {
            publishState()
        }

        /** Stream metadata of a radio station; a lone title is split into artist and title when it can be. */
        override fun onMetadata(artist: String?, title: String?) {
            synchronized(this@PlaybackController) {
                val current = station ?: return
                // Blank titles and titles equal to the station name are ignored.
                if (title.isNullOrBlank() || title == current.name) return
                // The title is parsed only when no separate artist came with it.
                val parsed = if (artist.isNullOrBlank()) IcyTitleParser.parse(title) else null
                val resolvedArtist = parsed?.artist ?: artist
                val resolvedTitle = parsed?.track ?: title
                // Repeated metadata does not restart the artwork lookup or republish.
                if (resolvedArtist == stationArtist && resolvedTitle == stationTitle) return
                stationArtist = resolvedArtist
                stationTitle = resolvedTitle
                radioArtwork.update(resolvedArtist, resolvedTitle)
                publishState()
            }
        }
    }

    // The track id, URL and start position of an item loaded paused.
    private data class PendingLoad(val trackId: String, val url: String, val positionMs: Long)

    /** A remotely driven playback output that replaces the local engine while it is set. */
    interface PlaybackSession {
        fun start(track: Track)

        fun togglePlayPause()

        /**
         * Toggles only when playing, so calling it on a paused session changes nothing.
         */
        fun pauseIfPlaying() {
            if (isPlaying()) {
                togglePlayPause()
            }
        }

        fun seekTo(positionMs: Long)

        fun isPlaying(): Boolean

        fun currentPositionMs(): Long

        /**
         * Defaults to the current position; an implementation can return a smoothed display value
         * instead.
         */
        fun displayPositionMs(): Long = currentPositionMs()

        fun durationMs(): Long

        fun setVolume(volume: Float)

        fun canSeek(): Boolean

        fun isControllable(): Boolean
    }
}
