/*
 * Pushes playback state from the PlaybackController to the OS media controls: an MPRIS service
 * started on a single-threaded IO dispatcher, and Windows SMTC controls when createOrNull returns
 * them. Separate collectors fetch cover files for the current track, radio station and compilation
 * track into the shared urlCache, then republish MPRIS state so buildPlayerState can pick up the
 * local file URIs. MPRIS updates and SMTC publishing run on mprisDispatcher, which serializes
 * them. Commands from either control are routed back into the player, and nothing runs until start
 * is called.
 */
package app.renlevo.desktop

import app.renlevo.android.api.ArtworkApi
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.PlaybackController
import app.renlevo.desktop.player.PlayerState
import app.renlevo.desktop.system.Mpris
import app.renlevo.desktop.system.MprisPlayerState
import app.renlevo.desktop.system.MprisSeekAnchor
import app.renlevo.desktop.system.MprisService
import app.renlevo.desktop.system.SmtcArtworkCache
import app.renlevo.desktop.system.WindowsMediaControls
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bridges playback state to the OS media controls: MPRIS (Linux) and Windows
 * System Media Transport Controls.
 */
class StateHolder(
    private val scope: CoroutineScope,
    private val player: PlaybackController,
    private val coverUrlFor: (String?) -> String,
    private val onQuit: () -> Unit,
    private val onRaise: () -> Unit,
    /** Current settings, re-read on each use. */
    private val settingsProvider: () -> DesktopSettings = { DesktopSettings() },
    /** Resolves per-track cover URLs for compilation songs. */
    private val artworkApi: ArtworkApi? = null,
) {
    /** Resolves cover URLs to local artwork files. */
    private val artworkCache = SmtcArtworkCache()

    /** Cover key → file URI of the cached artwork. */
    private val urlCache = ConcurrentHashMap<String, String>()

    // Stays null until a cover fetch has stored a file URI under that key, and a null coverId
    // short-circuits.
    private fun localArtUrlFor(coverId: String?): String? = coverId?.let(urlCache::get)
    // Null when no artworkApi was given; the compilationSongCover setting is re-read on every
    // call.
    private fun compilationArtUrlFor(state: PlayerState): String? =
        artworkApi?.urlFor(state.track, settingsProvider().compilationSongCover)
    // Settings are read again on each build, so a settings change takes effect on the next push.
    private fun buildPlayerState(s: PlayerState) = CacheHelper.mprisState(
        s, ::localArtUrlFor, settingsProvider(),
        compilationArtUrlFor(s),
    )
    // limitedParallelism(1) lets only one coroutine run here at a time, so MPRIS updates, Seeked
    // decisions and SMTC publishing never interleave.
    private val mprisDispatcher = Dispatchers.IO.limitedParallelism(1)

    // Stays null until startMpris assigns it; callers use ?. so pushes made before then are
    // dropped.
    private var mpris: MprisService? = null
    private var smtc: WindowsMediaControls? = null

    fun start() {
        // MPRIS starts off the caller's thread, while SMTC is attached synchronously on it.
        scope.launch(mprisDispatcher) {
            startMpris()
        }
        attachWindowsControls()
    }

    // ── MPRIS ────────────────────────────────────────────────────────────

    private fun startMpris() {
        mpris = Mpris.start(
            MprisCommandHandler(player, onQuit, onRaise),
            initialState = MprisPlayerState(),
        )

        // Fetch + cache the current radio station's art asynchronously.
        observePlayerState()

        // Resolve the current compilation track's cover, same fetch → cache → artUrl flow as radio.
        observeArtwork()

        // Push every playback change to MPRIS; send Seeked only when the
        // seek anchor reports a position discontinuity.
        scope.launch(mprisDispatcher) {
            // prev and prevNowMs hold the last pushed state and its wall-clock time, which
            // MprisSeekAnchor compares against the new ones to detect a position jump.
            var prev: MprisPlayerState? = null
            var prevNowMs = 0L
            player.playbackState.collect { state ->
                val next = buildPlayerState(state)
                val nowMs = System.currentTimeMillis()
                val notify = MprisSeekAnchor.shouldNotify(prev, prevNowMs, next, nowMs)
                // The state is updated before Seeked is emitted, so the signal carries the
                // position of the state just published.
                mpris?.update(next)
                if (notify) mpris?.notifySeeked(next.positionMs)
                prev = next
                prevNowMs = nowMs
            }
        }

        // Fetch + cache the current track's cover so MPRIS artUrl resolves.
        scope.launch(Dispatchers.IO) {
            // collectLatest cancels an in-flight fetch when the cover changes, and already cached
            // ids are skipped; with no track, the current media's coverArtId is used.
            player.playbackState
                .map { it.track?.coverArtId ?: it.currentMedia?.coverArtId }
                .distinctUntilChanged()
                .collectLatest { coverId ->
                    if (coverId == null || urlCache.containsKey(coverId)) return@collectLatest
                    val art = CacheHelper.fetchFile(CacheHelper.sources()) {
                        artworkCache.fileFor(coverUrlFor(coverId))
                    } ?: return@collectLatest
                    urlCache[coverId] = art.toURI().toString()
                    // Rebuilds from the current playbackState value rather than the state that
                    // triggered the fetch, since playback may have moved on meanwhile.
                    withContext(mprisDispatcher) { mpris?.update(buildPlayerState(player.playbackState.value)) }
                }
        }
    }

    // Keys carry a "radio-song:" prefix so they stay apart from plain cover ids in the shared
    // urlCache.
    private fun observePlayerState() {
        scope.launch(Dispatchers.IO) {
            player.playbackState
                .map { it.currentMedia?.radioId }
                .distinctUntilChanged()
                .collectLatest { radioId ->
                    if (radioId == null || urlCache.containsKey("radio-song:$radioId")) return@collectLatest
                    // Here fileFor receives the radioId itself instead of a URL built by
                    // coverUrlFor.
                    val art = CacheHelper.fetchFile(CacheHelper.sources()) { artworkCache.fileFor(radioId) } ?: return@collectLatest
                    urlCache["radio-song:$radioId"] = art.toURI().toString()
                    withContext(mprisDispatcher) { mpris?.update(buildPlayerState(player.playbackState.value)) }
                }
        }
    }

    /** Resolve the current compilation track's cover, cache it alongside the
     * other covers and republish the MPRIS state once it is available. */
    private fun observeArtwork() {
        val api = artworkApi ?: return
        scope.launch(Dispatchers.IO) {
            // Re-runs when urlsFlow emits, so a URL that arrives after the track started still
            // triggers a fetch; comparing tracks only by id ignores position and play-state
            // changes.
            combine(
                player.playbackState
                    .map { it.track }
                    .distinctUntilChanged { a, b -> a?.id == b?.id },
                api.urlsFlow(),
            ) { t, _ -> t }.collectLatest { track ->
                if (track == null || !settingsProvider().compilationSongCover) return@collectLatest
                // The return value is ignored; the URL is then read back through
                // compilationArtUrlFor from the current state.
                api.fetchCoverUrl(track)
                val url = compilationArtUrlFor(player.playbackState.value) ?: return@collectLatest
                // Keyed by URL rather than by track id, so tracks sharing a cover share one cached
                // file.
                val key = "compilation-song:$url"
                if (urlCache.containsKey(key)) return@collectLatest
                val art = CacheHelper.fetchFile(CacheHelper.sources()) { artworkCache.fileFor(url) } ?: return@collectLatest
                urlCache[key] = art.toURI().toString()
                withContext(mprisDispatcher) { mpris?.update(buildPlayerState(player.playbackState.value)) }
            }
        }
    }

    // ── Windows SMTC ─────────────────────────────────────────────────────

    private fun attachWindowsControls() {
        // When createOrNull yields null, no SMTC commands or updates are set up.
        val controls = WindowsMediaControls.createOrNull() ?: return
        smtc = controls
        controls.attach(object : WindowsMediaControls.Commands {
            override fun play() = setPlaying(true)
            override fun pause() = setPlaying(false)
            override fun next() = player.next()
            override fun previous() = player.rewindOrStepBack()
            override fun stop() = player.stopAndClear()
            override fun seekTo(positionMs: Long) = player.seekTo(positionMs)
        })

        // The empty-map fallback gives combine an emitted value, so playback states still flow
        // through it without an artworkApi.
        val artworks = artworkApi?.urlsFlow() ?: flowOf<Map<String, String>>(emptyMap())
        scope.launch(mprisDispatcher) {
            var lastTrackKey: String? = null
            combine(player.playbackState, artworks) { s, _ -> s }.collect { s ->
                val track: Track? = s.track
                val media = s.currentMedia
                // Shown as playing only while not buffering.
                controls.setPlaying(s.isPlaying && !s.isBuffering)
                if (track == null && media == null) {
                    controls.setStopped()
                    // Resetting the key makes the next non-empty state publish its metadata again,
                    // even if it matches the previous one.
                    lastTrackKey = null
                    return@collect
                }
                // A compilation track may resolve its cover after it starts
                // playing, so the resolved URL is part of the dedup key and
                // a later cover still gets published.
                val artUrl = compilationArtUrlFor(s)
                // A track with id 42 and no resolved art gives "42|"; once the URL resolves, it
                // becomes "42|<url>", which differs, so the metadata is published again.
                val trackKey = track?.id?.let { "$it|${artUrl.orEmpty()}" }
                    ?: media?.let { "${it.id}|${it.title}|${it.radioId}" }
                if (trackKey != lastTrackKey) {
                    lastTrackKey = trackKey
                    val title = track?.title ?: media?.title ?: media?.id ?: ""
                    val artist = track?.artist ?: media?.artist ?: media?.id
                    // Falls back from the compilation URL to the track's cover URL, then to the
                    // media's radioId or album.
                    val art = artUrl
                        ?: track?.let { coverUrlFor(it.coverArtId) }
                        ?: media?.radioId ?: media?.album
                    controls.publish(
                        title = title,
                        artist = artist,
                        album = track?.album,
                        albumArtist = track?.artist,
                        trackNumber = track?.trackNumber ?: 0,
                        artworkFile = artworkCache.fileFor(art),
                    )
                }
                // Progress is sent on every emission, outside the dedup check.
                controls.setProgress(s.positionMs, s.durationMs)
            }
        }
    }

    private fun setPlaying(playing: Boolean) {
        // togglePlay is called only on a mismatch, so a repeated play or pause command leaves
        // playback as it is.
        if (player.playbackState.value.isPlaying != playing) player.togglePlay()
    }
}
