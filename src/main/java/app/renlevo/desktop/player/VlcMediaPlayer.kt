package app.renlevo.desktop.player

import app.renlevo.android.model.AudioSettings
import app.renlevo.android.model.MediaItem2
import app.renlevo.android.model.ReplayGainMode
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.desktop.player.libvlc.LibVlc
import app.renlevo.desktop.player.libvlc.LibVlcEventCallback
import app.renlevo.desktop.player.libvlc.LibVlcLoader
import app.renlevo.desktop.player.libvlc.PlayerStates
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * libVLC-backed implementation of [AudioPlayer]. Wraps a single libvlc
 * player instance.
 */
class VlcMediaPlayer private constructor(
    private val libVlc: LibVlc,
    private val instance: Pointer,
    @Volatile private var player: Pointer,
) : AudioPlayer {

    // The listener is invoked on the playback executor
    override var listener: AudioPlayer.PlayerListener? = null

    // The media last opened and the position a pause left it at.
    // Used to re-open the media when the output cannot be uncorked.
    @Volatile private var currentMrl: String? = null
    @Volatile private var resumeTime = 0L
    // True while a Stopped is expected: after an open, a stop, a recreated player, an end
    // or an error. Such a Stopped is not reported as an interruption.
    // Cleared on Playing and on Stopped.
    @Volatile private var ignoreEvents = false
    // The audio output and device chosen by the user, reapplied to every player this
    // backend creates.
    @Volatile private var outputName: String? = null
    @Volatile private var deviceId: String? = null
    // Last volume applied, in VLC's 0-100 range. -1 until set, so a recreated player
    // keeps the user's volume instead of snapping back to VLC's default.
    @Volatile private var volume = -1

    // Counter naming the current user intent. Bumped by `play`, `prepare`, pause, `stop`
    // and `close`, and captured by the deferred uncork watcher, which checks it before
    // acting: a watcher from a superseded intent sees a different value and stands down.
    @Volatile private var generation = 0

    // Whether a pause-to-resume uncork watcher is in flight — at most one per generation.
    // Cleared by the watcher itself, on every exit path.
    @Volatile private var uncorkScheduled = false
    // The generation the most recently started uncork watcher captured.
    @Volatile private var watchedGeneration = -1

    // Single-threaded executor for deferred VLC calls and listener callbacks.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "renlevo-libvlc").apply { isDaemon = true }
    }

    /**
     * Registered with libVLC on the player's *event manager*. The manager thread
     * is internal to libVLC, so the listener calls are marshalled to [executor].
     */
    private val eventCallback = object : LibVlcEventCallback {
        override fun callback(event: Pointer, userData: Pointer?) {
            when (event.getInt(0L)) {
                libvlc_MediaPlayerOpening -> {
                    paused = true
                    gain = 0f
                    submit { listener?.onStateChanged() }
                }
                libvlc_MediaPlayerBuffering -> {
                    // The cache fill follows the event type and the sender pointer.
                    gain = runCatching { event.getFloat(16L) }.getOrDefault(100f).coerceIn(0f, 100f)
                    submit { listener?.onStateChanged() }
                }
                libvlc_MediaPlayerPlaying -> {
                    paused = false
                    ignoreEvents = false
                    submit {
                        // A prepared media pauses again as soon as it starts.
                        if (restartPending) {
                            restartPending = false
                            libVlc.libvlc_media_player_set_pause(player, 1)
                        }
                        listener?.onStateChanged()
                    }
                }
                libvlc_MediaPlayerPaused -> {
                    paused = false
                    submit {
                        // Stored so that a re-open after a failed uncork can start here when the
                        // player no longer reports a time.
                        resumeTime = libVlc.libvlc_media_player_get_time(player).coerceAtLeast(0L)
                        listener?.onStateChanged()
                    }
                }
                libvlc_MediaPlayerStopped -> {
                    paused = false
                    // ignoreEvents is cleared on both branches, so an expected stop swallows only
                    // one Stopped.
                    if (ignoreEvents) {
                        ignoreEvents = false
                        submit { listener?.onStateChanged() }
                    } else {
                        // A stop nobody asked for.
                        submit {
                            listener?.onStateChanged()
                            listener?.onInterrupted()
                        }
                    }
                }
                libvlc_MediaPlayerEndReached -> {
                    paused = false
                    // The Stopped that may follow an end or an error is then treated as expected.
                    ignoreEvents = true
                    submit { listener?.onEnded() }
                }
                libvlc_MediaPlayerEncounteredError -> {
                    paused = false
                    ignoreEvents = true
                    submit { listener?.onError() }
                }
            }
        }
    }

    /** Registered on each opened media; reports its title and artist once known. */
    private val mediaEventCallback = object : LibVlcEventCallback {
        override fun callback(event: Pointer, userData: Pointer?) {
            if (event.getInt(0L) != libvlc_MediaMetaChanged) return
            val metaType = runCatching { event.getInt(16L) }.getOrNull()
            // A null metaType, from a failed read, also returns here.
            if (metaType != libvlc_meta_NowPlaying && metaType != libvlc_meta_Title) return
            submit {
                // get_media hands back a counted reference, hence the release in finally.
                val media = libVlc.libvlc_media_player_get_media(player) ?: return@submit
                try {
                    val title = readMeta(media, libvlc_meta_NowPlaying) ?: readMeta(media, libvlc_meta_Title)
                    val artist = readMeta(media, libvlc_meta_Artist)
                    listener?.onMetadata(artist, title)
                } finally {
                    libVlc.libvlc_media_release(media)
                }
            }
        }
    }

    // Fill of VLC's network cache from the last Buffering event, 0-100; zero on each Opening.
    @Volatile private var gain = 100f
    // True from Opening until the player plays, pauses, stops, ends or fails; the player
    // reports itself busy meanwhile.
    @Volatile private var paused = false
    // Set by `prepare`: the first Playing after the open pauses the player again.
    @Volatile private var restartPending = false
    // True once this backend is closed.
    @Volatile private var closed = false

    // Queries from other threads and the release of the player in close or recreatePlayer take
    // this lock, so no query reaches a released player.
    private val nativeLock = Any()

    override fun positionMs(): Long = synchronized(nativeLock) {
        if (closed) 0L else libVlc.libvlc_media_player_get_time(player).coerceAtLeast(0L)
    }

    override fun isLoaded(): Boolean = synchronized(nativeLock) {
        if (closed) return false
        // Only the presence of the media matters, so the counted reference is released at once.
        val media = libVlc.libvlc_media_player_get_media(player) ?: return false
        libVlc.libvlc_media_release(media)
        return true
    }

    override fun durationMs(): Long = synchronized(nativeLock) {
        if (closed) return 0L
        // An unknown length (0, or VLC's -1) is reported as 0.
        val length = libVlc.libvlc_media_player_get_length(player)
        return if (length > 0) length else 0L
    }

    // The network cache (3000 ms) scaled by its last reported fill.
    override fun bufferedMs(): Long =
        BufferMath.bufferedPositionMs(positionMs(), (networkCachingMs * (gain / 100f)).toLong(), durationMs())

    override fun isPlaying(): Boolean = synchronized(nativeLock) {
        !closed && libVlc.libvlc_media_player_get_state(player) == libvlc_Playing
    }

    override fun isBuffering(): Boolean = synchronized(nativeLock) {
        if (paused) return true
        if (closed) return false
        val state = libVlc.libvlc_media_player_get_state(player)
        // Busy covers the window from Opening to the first following state event through `paused`,
        // as well as VLC's own Opening and Buffering states.
        return state == libvlc_Opening || state == libvlc_Buffering
    }

    override fun play(filePath: String, startTimeMs: Long) =
        playMedia(filePath, startTimeMs, keepPaused = false)

    /**
     * Open [filePath] like [play], but pause the player again on its first Playing.
     */
    override fun load(filePath: String, startTimeMs: Long) =
        playMedia(filePath, startTimeMs, keepPaused = true)

    private fun playMedia(filePath: String, startTimeMs: Long, keepPaused: Boolean) {
        // A fresh user intent: bump the generation and drop the previous track's resume
        // point.
        generation++
        currentMrl = filePath
        resumeTime = 0L
        if (!openMedia(player, filePath, startTimeMs, keepPaused)) {
            // The player refused to play: swap in a new one and try once more.
            System.err.println("[audio] play refused for this media player, recreating it")
            // Only one retry. When recreatePlayer returns false (closed, or no new player), the
            // call ends with nothing opened.
            if (recreatePlayer()) openMedia(player, filePath, startTimeMs, keepPaused)
        }
    }

    private fun openMedia(
        target: Pointer,
        filePath: String,
        startTimeMs: Long,
        keepPaused: Boolean,
    ): Boolean {
        val media = libVlc.libvlc_media_new_location(instance, filePath) ?: return false
        for (option in buildOptions(startTimeMs)) {
            libVlc.libvlc_media_add_option(media, option)
        }
        // Metadata changes of this media are reported to the listener.
        val mediaEvents = libVlc.libvlc_media_event_manager(media)
        // Attached before set_media so that metadata found while the media opens is not missed.
        libVlc.libvlc_event_attach(mediaEvents, libvlc_MediaMetaChanged, mediaEventCallback, null)
        // Both flags are set before the media goes in. The open's Opening, Playing and Stopped
        // events arrive on libVLC's thread and may fire before play returns. Set any later, the
        // Stopped from swapping out the old media would be reported as an interruption, or the
        // first Playing of a prepare would not pause.
        restartPending = keepPaused
        ignoreEvents = true
        libVlc.libvlc_media_player_set_media(target, media)
        libVlc.libvlc_media_release(media)
        deviceId?.let { applyDevice(target, it) }
        // A player rebuilt mid-session comes up at VLC's own volume; the user's level
        // goes in before playback begins, and again once it started.
        if (volume >= 0) libVlc.libvlc_audio_set_volume(target, volume)
        // libvlc_media_player_play returns 0 on success; any other value sends playMedia to the
        // recreate path.
        val opened = libVlc.libvlc_media_player_play(target) == 0
        if (opened && volume >= 0) libVlc.libvlc_audio_set_volume(target, volume)
        return opened
    }

    override fun resume() {
        if (closed) return
        val state = libVlc.libvlc_media_player_get_state(player)
        // When PlayerStates.hasInputToUncork says no, set_pause is never called and no watcher is
        // started.
        if (!PlayerStates.hasInputToUncork(state)) {
            // No input to uncork: re-open the media from the paused position instead.
            reopenWithReason(reason = "state=$state has no input to uncork")
            return
        }
        libVlc.libvlc_media_player_set_pause(player, 0)
        // Confirm the output starts. A resume while a watcher for the same generation is already
        // in flight rides that watcher instead of starting a second one.
        if (uncorkScheduled && watchedGeneration == generation) return
        uncorkScheduled = true
        // Captured now. Any play, prepare, pause, stop or close before the watcher acts changes
        // generation, and the watcher then returns without touching the player.
        val gen = generation
        watchedGeneration = gen
        submit { watchUncork(gen) }
    }

    private fun reopenWithReason(reason: String) {
        val filePath = currentMrl ?: return
        val inputTime = libVlc.libvlc_media_player_get_time(player)
        // Zero or negative input time (no input yet, or VLC's -1) falls back to the position
        // stored by pause or the Paused event. For example, inputTime -1 with resumeTime 65432
        // re-opens at 65432 ms and logs 65s.
        val resumeAt = if (inputTime > 0) inputTime else resumeTime
        System.err.println("[audio] resume: $reason, re-opening the output at ${resumeAt / 1000}s")
        // Goes through playMedia, so the re-open is itself a new intent: it bumps the generation,
        // resets resumeTime and may retry once on a recreated player.
        playMedia(filePath, resumeAt.coerceAtLeast(0L), keepPaused = false)
    }

    /**
     * Confirm an uncork actually reached the output within 600 ms; otherwise re-open the
     * media at the paused position.
     */
    private fun watchUncork(gen: Int) {
        try {
            val deadline = System.currentTimeMillis() + 600
            // Polls every 40 ms, so there are about 15 checks in the 600 ms window. Each check
            // first drops out if the intent changed or the backend closed.
            while (System.currentTimeMillis() < deadline) {
                if (!BufferMath.isCurrent(gen, generation, closed)) return
                if (PlayerStates.isUncorked(
                        libVlc.libvlc_media_player_get_state(player),
                    )
                ) return
                Thread.sleep(40)
            }
            // Checked again after the loop, since the last sleep can span a new intent or a close.
            if (!BufferMath.isCurrent(gen, generation, closed)) return
            val state = libVlc.libvlc_media_player_get_state(player)
            if (!PlayerStates.isUncorked(state)) reopenWithReason(reason = "uncork did not take within 600ms, state=$state")
        } finally {
            // Runs on every return, the early ones and any exception included, so a later resume
            // can start a new watcher.
            uncorkScheduled = false
        }
    }

    /**
     * Replace a player libVLC refuses to `play` with a fresh one carrying every
     * setting this backend has applied, then stop and release the old one.
     */
    private fun recreatePlayer(): Boolean {
        if (closed) return false
        val fresh = libVlc.libvlc_media_player_new(instance) ?: return false
        val stale = player
        // The field is switched before attachEvents, which binds to whatever `player` holds.
        player = fresh
        // Events are attached per player, so the fresh one needs its own.
        attachEvents()
        try {
            // Re-apply the recorded settings against the fresh player.
            outputName?.let { libVlc.libvlc_audio_output_set(fresh, it) }
            deviceId?.let { applyDevice(fresh, it) }
            if (volume >= 0) libVlc.libvlc_audio_set_volume(fresh, volume)
            equalizer?.let { libVlc.libvlc_media_player_set_equalizer(fresh, it) }
        } catch (e: Throwable) {
            // A failure mid-configuration keeps the new player anyway.
        }
        // The stale player still carries eventCallback, so the Stopped its stop produces must not
        // be read as an interruption.
        ignoreEvents = true
        try {
            // Stop comes before release. Each step is guarded on its own, so a failure in one
            // still lets the other run and the fresh player stays in place.
            libVlc.libvlc_media_player_stop(stale)
        } catch (e: Throwable) {
        }
        try {
            synchronized(nativeLock) { libVlc.libvlc_media_player_release(stale) }
        } catch (e: Throwable) {
        }
        return true
    }

    override fun pause() {
        // Bumping the generation makes a pending uncork watcher stand down, so a pause right after
        // a resume is not undone by a re-open.
        generation++
        resumeTime = libVlc.libvlc_media_player_get_time(player).coerceAtLeast(0L)
        libVlc.libvlc_media_player_set_pause(player, 1)
    }

    override fun stop() {
        generation++
        // The Stopped this produces is expected, not an interruption.
        ignoreEvents = true
        libVlc.libvlc_media_player_stop(player)
    }

    override fun seekTo(positionMs: Long) {
        // Negative positions seek to the start.
        val target = positionMs.coerceAtLeast(0L)
        val duration = libVlc.libvlc_media_player_get_length(player)
        // For example, target 30000 with duration 120000 gives 0.25. A target past the end clamps
        // to 1.0.
        val fraction = when {
            // Position 0 needs no known duration.
            target == 0L -> 0.0
            // No duration to map a fraction against yet — seek by time instead.
            duration <= 0L -> {
                libVlc.libvlc_media_player_set_time(player, target)
                return
            }
            else -> (target.toDouble() / duration).coerceIn(0.0, 1.0)
        }
        // Go through the setter the linked native build understands.
        if (useLegacyDeviceApi()) libVlc.libvlc_media_player_set_position(player, fraction.toFloat())
        else libVlc.libvlc_media_player_set_position(player, fraction, false)
    }

    override fun close() {
        if (closed) return
        closed = true
        generation++
        // Events still in flight must not reach the listener any more.
        listener = null
        ignoreEvents = true
        // Queued tasks still run, but new ones are rejected; submit swallows that rejection. The
        // queued ones finish before the player goes, unless close runs on the executor itself.
        executor.shutdown()
        if (Thread.currentThread().name != "renlevo-libvlc") {
            runCatching { executor.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS) }
        }
        synchronized(nativeLock) { releaseNative() }
    }

    private fun releaseNative() {
        try {
            // The player is released first, then its equalizer, then the instance it was created
            // from. Each step is guarded so that one failure does not skip the rest.
            libVlc.libvlc_media_player_release(player)
        } catch (e: Throwable) {
        }
        try {
            equalizer?.let { libVlc.libvlc_audio_equalizer_release(it) }
        } catch (e: Throwable) {
        }
        try { libVlc.libvlc_release(instance) } catch (e: Throwable) {}
    }

    override fun setVolume(volume: Float) =
        submit { applyVolume(volume) }

    private fun applyVolume(volume: Float) {
        // For example, 0.555 becomes 55 (truncated). Input outside 0-1 clamps to 0 or 100.
        val percent = (volume.coerceIn(0f, 1f) * 100).toInt()
        // Recorded so that recreated players and later opens reapply it. It stays -1 until the
        // first call.
        this.volume = percent
        libVlc.libvlc_audio_set_volume(player, percent)
    }

    override fun setEqualizer(enabled: Boolean, bandDb: List<Float>, preampDb: Float) =
        submit {
            equalizerSetting = Triple(enabled, bandDb, preampDb)
            applyEqualizer(enabled, bandDb, preampDb)
        }

    // The equalizer as last set, and the playing track's ReplayGain, which rides on its preamp.
    @Volatile private var equalizerSetting = Triple(false, emptyList<Float>(), 0f)
    @Volatile private var trackGainDb = 0f

    override fun setTrackGain(gainDb: Float) = submit {
        if (gainDb == trackGainDb) return@submit
        trackGainDb = gainDb
        val (enabled, bands, preamp) = equalizerSetting
        applyEqualizer(enabled, bands, preamp)
    }

    private fun applyEqualizer(enabled: Boolean, bandDb: List<Float>, preampDb: Float) {
        val previous = equalizer
        // With the equalizer off, a flat one still carries the track's ReplayGain.
        val gain = trackGainDb
        if (!enabled && gain != 0f) return applyEqualizer(true, emptyList(), 0f)
        if (!enabled) {
            // Null detaches the equalizer.
            libVlc.libvlc_media_player_set_equalizer(player, null)
            equalizer = null
        } else {
            // If no equalizer can be created, the previous one stays attached and is not released.
            val eq = libVlc.libvlc_audio_equalizer_new() ?: return
            // Bands beyond libVLC's count are ignored. Bands the list does not cover are left
            // untouched on the new equalizer.
            val bands = minOf(bandDb.size, libVlc.libvlc_audio_equalizer_get_band_count())
            for (band in 0 until bands) {
                // Amplification is kept within -20..20 dB.
                val gain = bandDb[band].coerceIn(-20f, 20f)
                libVlc.libvlc_audio_equalizer_set_amp_at_index(eq, gain, band)
            }
            // The preamp is raised by a fixed base before clamping.
            libVlc.libvlc_audio_equalizer_set_preamp(eq, (BASE_PREAMP_DB + preampDb + trackGainDb).coerceIn(-20f, 20f))
            // The preamp set above: with BASE_PREAMP_DB at 12, a preampDb of -5 gives 7 dB, and 10
            // gives 22, which clamps to 20.
            libVlc.libvlc_media_player_set_equalizer(player, eq)
            equalizer = eq
        }
        // Released only after the player took the new equalizer (or null), so the player never
        // holds a freed one.
        if (previous != null) libVlc.libvlc_audio_equalizer_release(previous)
    }

    /** The equalizer currently attached to the player, if any. */
    @Volatile private var equalizer: Pointer? = null

    /** Audio outputs libVLC offers, for the sound settings page. */
    fun listOutputs(): List<AudioOutput> {
        val list = libVlc.libvlc_audio_output_list_get(instance) ?: return emptyList()
        return try {
            readList(list, 2, ::readOutput)
        } finally {
            libVlc.libvlc_audio_output_list_release(list)
        }
    }

    /**
     * Devices under [outputName], probed on a throwaway player.
     */
    fun listDevices(outputName: String?): List<OutputDevice> {
        if (closed) return emptyList()
        val probe = libVlc.libvlc_media_player_new(instance) ?: return emptyList()
        return try {
            // An output the probe refuses yields no devices. The return inside try still reaches
            // finally, so the probe is always released.
            if (outputName != null && libVlc.libvlc_audio_output_set(probe, outputName) != 0) {
                return emptyList()
            }
            readDevices(probe)
        } finally {
            libVlc.libvlc_media_player_release(probe)
        }
    }

    private fun readDevices(probe: Pointer): List<OutputDevice> {
        val list = libVlc.libvlc_audio_output_device_enum(probe) ?: return emptyList()
        return try {
            readList(list, 0, ::readDevice)
        } finally {
            libVlc.libvlc_audio_output_device_list_release(list)
        }
    }

    /**
     * Point playback at [deviceId] under [outputName]. Applied to the live player and kept for
     * every player created later.
     */
    fun selectOutput(outputName: String?, deviceId: String?): Boolean {
        if (closed) return false
        // A refused output is not recorded.
        if (outputName != null && libVlc.libvlc_audio_output_set(player, outputName) != 0) return false
        this.outputName = outputName
        this.deviceId = deviceId
        deviceId?.let { applyDevice(player, it) }
        return true
    }

    private fun applyDevice(target: Pointer, deviceId: String) {
        if (useLegacyDeviceApi()) libVlc.libvlc_audio_output_device_set(target, null, deviceId)
        else libVlc.libvlc_audio_output_device_set(target, deviceId)
    }

    /** libVLC 3.x takes a module argument in `device_set`, 4.x does not. */
    private fun useLegacyDeviceApi(): Boolean = libVlc3

    /** Whether the linked libVLC is a 3.x build. */
    private val libVlc3: Boolean by lazy { isVlcVersion3() }

    /** Walk a libvlc linked list whose next pointer sits at slot [nextSlot]. Bounded. */
    private fun <T : Any> readList(head: Pointer, nextSlot: Int, map: (Pointer) -> T?): List<T> {
        val result = mutableListOf<T>()
        var node: Pointer? = head
        var remaining = 512
        // At most 512 nodes are read, so a list whose links loop cannot hang the caller.
        while (node != null && remaining-- > 0) {
            map(node)?.let(result::add)
            // The next pointer sits at POINTER_SIZE * nextSlot bytes. With 8-byte pointers,
            // outputs (slot 2) link at byte 16 and devices (slot 0) at byte 0.
            node = node.getPointer(POINTER_SIZE.toLong() * nextSlot)
        }
        return result
    }

    /** Media options derived from the media and the replay gain settings. */
    @Volatile private var extraOptions: List<String> = emptyList()

    override fun setMediaInfo(mediaInfo: MediaItem2, gainSettings: ReplayGainSettings) {
        extraOptions = ReplayGainOptions.optionsFor(mediaInfo, gainSettings)
    }

    /** Library tracks opened from now on take [mode] with the rest of [settings]. */
    override fun setGainMode(mode: ReplayGainMode, settings: ReplayGainSettings) {
        extraOptions = ReplayGainOptions.optionsFor(null, settings.copy(mode = mode))
    }

    /** Network cache of every opened media, in milliseconds; [NETWORK_BUFFERING_MS] until configured. */
    @Volatile private var networkCachingMs = NETWORK_BUFFERING_MS

    /**
     * The buffer size becomes the network cache of the media opened from now on. libVLC takes the
     * output format and the resampler only when its instance is created, so those two stay as the
     * instance was started.
     */
    override fun configure(
        outputFormat: AudioSettings.OutputFormat,
        bufferSize: Int,
        resampleQuality: AudioSettings.ResampleQuality,
    ) {
        if (bufferSize > 0) networkCachingMs = bufferSize
    }

    private fun buildOptions(startTimeMs: Long): List<String> {
        val options = mutableListOf(":network-caching=${networkCachingMs}")
        // For example, 90500 ms becomes ":start-time=90.5", in seconds. A start of 0 or less adds
        // no option.
        if (startTimeMs > 0) options += ":start-time=${startTimeMs / 1000.0}"
        // Replay gain options come after the caching and start options.
        options += extraOptions
        return options
    }

    override fun openHandle(filePath: String, startTimeMs: Long, volume: Float): AudioPlayer.PlaybackHandle? {
        if (closed) return null
        // Own player on the same libvlc instance, with this backend's output, device and equalizer.
        val handle = libVlc.libvlc_media_player_new(instance) ?: return null
        // Any throw during setup counts as not started, and the handle is then released.
        val started = try {
            outputName?.let { libVlc.libvlc_audio_output_set(handle, it) }
            deviceId?.let { applyDevice(handle, it) }
            equalizer?.let { libVlc.libvlc_media_player_set_equalizer(handle, it) }
            val media = libVlc.libvlc_media_new_location(instance, filePath)
            if (media == null) {
                false
            } else {
                for (option in buildOptions(startTimeMs)) libVlc.libvlc_media_add_option(media, option)
                libVlc.libvlc_media_player_set_media(handle, media)
                libVlc.libvlc_media_release(media)
                libVlc.libvlc_audio_set_volume(handle, volumePercent(volume))
                libVlc.libvlc_media_player_play(handle) == 0
            }
        } catch (e: Throwable) {
            false
        }
        if (!started) {
            try { libVlc.libvlc_media_player_release(handle) } catch (e: Throwable) {}
            return null
        }
        // The volume is applied once more after playback started.
        libVlc.libvlc_audio_set_volume(handle, volumePercent(volume))
        // The handle's seek and volume calls go through this backend's executor, so once the
        // backend is closed they are dropped.
        return VlcPlaybackHandle(libVlc, handle, ::submit)
    }

    private fun volumePercent(volume: Float): Int = (volume.coerceIn(0f, 1f) * 100).toInt()

    /** Run [task] on the playback executor, containing any failure it raises. */
    private fun submit(task: () -> Unit) {
        try {
            executor.execute {
                try {
                    task()
                } catch (e: Throwable) {
                    // A failing task must not kill the executor.
                }
            }
        } catch (e: Throwable) {
            // Submissions after shutdown are dropped.
        }
    }

    private class VlcPlaybackHandle(
        private val libVlc: LibVlc,
        private val player: Pointer,
        private val submit: (() -> Unit) -> Unit,
    ) : AudioPlayer.PlaybackHandle {
        private val closed = AtomicBoolean(false)
        // Serializes the state getters against close, so no call reaches a released player.
        private val lock = Any()

        override fun isReady(): Boolean = synchronized(lock) {
            !closed.get() && libVlc.libvlc_media_player_get_state(player) == libvlc_Playing
        }

        override fun isFailed(): Boolean = synchronized(lock) {
            // Closed reads as ended.
            closed.get() || libVlc.libvlc_media_player_get_state(player) == libvlc_Error
        }

        override fun positionMs(): Long = synchronized(lock) {
            // -1 once closed, as no player is left to ask.
            if (closed.get()) -1L else libVlc.libvlc_media_player_get_time(player)
        }

        override fun seekTo(positionMs: Long) {
            submit { seekInternal(positionMs) }
        }

        override fun setVolume(volume: Float) {
            submit { setVolumeInternal(volume) }
        }

        override fun close() {
            // Synchronous: after close returns no call reaches the released player.
            synchronized(lock) {
                // A second close is a no-op. Holding the lock means a getter, seek or volume
                // change either finishes before the release or sees closed.
                if (!closed.compareAndSet(false, true)) return
                try { libVlc.libvlc_media_player_stop(player) } catch (e: Throwable) {}
                try { libVlc.libvlc_media_player_release(player) } catch (e: Throwable) {}
            }
        }

        private fun seekInternal(positionMs: Long) {
            synchronized(lock) {
                if (!closed.get()) libVlc.libvlc_media_player_set_time(player, positionMs)
            }
        }

        private fun setVolumeInternal(volume: Float) {
            synchronized(lock) {
                if (!closed.get()) libVlc.libvlc_audio_set_volume(player, (volume.coerceIn(0f, 1f) * 100).toInt())
            }
        }
    }

    class OutputDevice(val id: String, val description: String) {
        override fun toString(): String = "Device(id=$id, description=$description)"

        /**
         * Built from the same two fields as equals, so equal devices hash alike.
         */
        override fun hashCode(): Int = id.hashCode() * 31 + description.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OutputDevice) return false
            if (id != other.id) return false
            if (description != other.description) return false
            return true
        }
    }

    private fun readDevice(node: Pointer): OutputDevice? {
        // A node without an id string is skipped. A missing description falls back to the id.
        val deviceRef = node.getPointer(POINTER_SIZE.toLong()) ?: return null
        val id = deviceRef.getString(0L) ?: return null
        val description = node.getPointer(2 * POINTER_SIZE.toLong())?.getString(0L) ?: id
        return OutputDevice(id, description)
    }

    /** A named audio backend. [name] is what `libvlc_audio_output_set` takes back. */
    class AudioOutput(val name: String, val description: String) {
        override fun toString(): String = "Output(name=$name, description=$description)"

        override fun hashCode(): Int = name.hashCode() * 31 + description.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AudioOutput) return false
            if (name != other.name) return false
            if (description != other.description) return false
            return true
        }
    }

    private fun readOutput(node: Pointer): AudioOutput? {
        val nameRef = node.getPointer(0L) ?: return null
        // A node without a name is skipped. A missing description falls back to the name.
        val name = nameRef.getString(0L) ?: return null
        val description = node.getPointer(POINTER_SIZE.toLong())?.getString(0L) ?: name
        return AudioOutput(name, description)
    }

    private fun isVlcVersion3(): Boolean = try {
        // Any failure reading the version counts as not 3.x, so the 4.x call forms are used. The
        // lazy property evaluates this once.
        libVlc.libvlc_get_version()?.startsWith("3.") == true
    } catch (e: Throwable) {
        false
    }

    /** Bind the current player's events. */
    private fun attachEvents() {
        // Without an event manager nothing is attached, and no state callbacks arrive for this
        // player.
        val manager = libVlc.libvlc_media_player_event_manager(player) ?: return
        for (event in intArrayOf(
            libvlc_MediaPlayerOpening,
            libvlc_MediaPlayerBuffering,
            libvlc_MediaPlayerPlaying,
            libvlc_MediaPlayerPaused,
            libvlc_MediaPlayerStopped,
            libvlc_MediaPlayerEndReached,
            libvlc_MediaPlayerEncounteredError,
        )) {
            libVlc.libvlc_event_attach(manager, event, eventCallback, null)
        }
    }

    private fun readMeta(media: Pointer, meta: Int): String? {
        val value = libVlc.libvlc_media_get_meta(media, meta) ?: return null
        return try {
            // Blank values count as absent, so a blank NowPlaying falls through to Title.
            value.getString(0L).takeIf { it.isNotBlank() }
        } finally {
            // The string from get_meta belongs to the caller and is freed here, even if reading it
            // throws.
            libVlc.libvlc_free(value)
        }
    }

    companion object {
        /** Network caching for every opened media, in milliseconds. */
        private const val NETWORK_BUFFERING_MS = 3000

        /** Size of a native pointer, the slot width of libvlc's list structs. */
        private val POINTER_SIZE = Native.POINTER_SIZE

        /** Added to the requested preamp before clamping. */
        private const val BASE_PREAMP_DB = 12f

        private const val libvlc_MediaMetaChanged = 0

        private const val libvlc_MediaPlayerOpening = 258

        private const val libvlc_MediaPlayerBuffering = 259

        private const val libvlc_MediaPlayerPlaying = 260

        private const val libvlc_MediaPlayerPaused = 261

        private const val libvlc_MediaPlayerStopped = 262

        private const val libvlc_MediaPlayerEndReached = 265

        private const val libvlc_MediaPlayerEncounteredError = 266

        private const val libvlc_Opening = 1

        private const val libvlc_Buffering = 2

        private const val libvlc_Playing = 3

        private const val libvlc_Error = 7

        private const val libvlc_meta_Title = 0

        private const val libvlc_meta_Artist = 1

        private const val libvlc_meta_NowPlaying = 12

        /** Loads libVLC and creates the instance and its first player. */
        fun create(): VlcMediaPlayer {
            // Loading and starting fail with their own messages.
            val libVlc = try {
                LibVlcLoader.load()
            } catch (e: Throwable) {
                throw EngineUnavailableException("VLC is not installed, so RenleVo cannot play audio. " +
                        "Install it with: apt install vlc (Debian, Ubuntu), " +
                        "dnf install vlc (Fedora), or pacman -S vlc (Arch), " +
                        "then restart RenleVo.", e)
            }
            return try {
                val instance = libVlc.libvlc_new(vlcArgs().size, vlcArgs())
                    ?: error("libvlc_new returned null")
                val player = libVlc.libvlc_media_player_new(instance)
                    ?: error("libvlc_media_player_new returned null")
                // Events are attached once the backend exists, since eventCallback and
                // attachEvents live on the instance.
                VlcMediaPlayer(libVlc, instance, player).also { it.attachEvents() }
            } catch (e: Throwable) {
                throw EngineUnavailableException(
                    "VLC is installed but RenleVo could not start it. This usually means the " +
                            "installed VLC is too old: version 3 or newer is required.",
                    e,
                )
            }
        }

        private fun vlcArgs(): Array<String> {
            val args = arrayOf("--no-video", "--quiet") + readExtraArgs()
            // A bundled libVLC takes its plugins from its own directory and plays through DirectSound.
            val dir = LibVlcLoader.bundledDirectory() ?: return args
            // These options are appended after the user's extra arguments.
            return args + "--plugin-path=${File(dir, "plugins").absolutePath}" + "--aout=directsound"
        }

        /** Extra libVLC options from the `RENLEVO_VLC_ARGS` environment variable, split on whitespace. */
        private fun readExtraArgs(): Array<String> {
            val extra = System.getenv("RENLEVO_VLC_ARGS")
                ?.trim() ?: ""
            if (extra.isEmpty()) return emptyArray()
            // For example, "  --foo   --bar=1 " becomes ["--foo", "--bar=1"]. There is no quoting,
            // so an option cannot contain spaces.
            val args = extra.split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .toTypedArray()
            System.err.println("[RenleVo] libVLC extra options: ${args.joinToString(" ")}")
            return args
        }
    }
}
