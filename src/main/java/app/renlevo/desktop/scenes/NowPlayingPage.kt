/*
 * Shows what is playing and lets the user steer it, by reading the playback state, settings,
 * sleep-timer and queue-sync flows of AppState and turning presses into calls back on it.
 * NowPlayingPage builds a header of toggles, then either the radio scene or the track scene.
 * Beside the track scene sits a box showing CurrentLyrics or CurrentQueue, chosen by its own local
 * overlay state, and prompts and dialogs are layered over everything in one outer Box. The
 * sleep-timer and cover-art menus are rebuilt as MenuItem lists from lambdas each time they are
 * asked for. RadioStationsPage loads the stations on entry and reloads them after each add or
 * delete it launches.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.CancelSleepTimerReference
import app.renlevo.desktop.LyricsAnimationHolder
import app.renlevo.desktop.PlayQueueSync
import app.renlevo.desktop.RadiosLoadCoroutine
import app.renlevo.desktop.SaveRadioStationCoroutine
import app.renlevo.desktop.SleepTimer
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.StartSleepTimerEndOfTrackReference
import app.renlevo.desktop.StartSleepTimerReference
import app.renlevo.desktop.TrackLyricsLoader
import app.renlevo.desktop.Typography
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.data.SidePanel
import app.renlevo.desktop.onPress
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The sleep-timer menu of [model]: cancel while one runs, the last length, end of track, the lengths. */
internal fun sleepTimerItems(model: AppState): List<MenuItem> = buildSleepTimerMenu(
    model.sleepTimerActive.value,
    model.settingsStore.current.playback.sleepTimerMinutes,
    CancelSleepTimerReference(model),
    StartSleepTimerReference(model),
    StartSleepTimerEndOfTrackReference(model),
)

/** The cover-art actions for [track]'s cover: open it in the image viewer, copy it, save it. */
internal fun coverArtItems(model: AppState, track: Track, coverArtId: String, run: (suspend () -> Unit) -> Unit): List<MenuItem> =
    CoverArtOption.entries.map { option ->
        MenuItem.ToggleItem(option.label) { run { coverArtAction(model, track, coverArtId, option) } }
    }

/**
 * Fetches the cover bytes once and hands them to the CoverArt helper chosen by option. When
 * coverBytes gives null, every option silently does nothing. It runs inside the run callback,
 * which NowPlayingPage backs with scope.launch, so the suspend fetch happens outside the click
 * handler.
 */
private suspend fun coverArtAction(model: AppState, track: Track, coverArtId: String, option: CoverArtOption) {
    val bytes = model.coverBytes(coverArtId) ?: return
    when (option) {
        // OPEN names the saved file by the track id and passes model::openUrl along. SAVE passes
        // the track title instead.
        CoverArtOption.OPEN -> CoverArt.saveTempCover(track.id, bytes, model::openUrl)
        CoverArtOption.COPY -> CoverArt.copyImageToClipboard(bytes)
        CoverArtOption.SAVE -> CoverArt.saveCoverWithDialog(track.title, bytes)
    }
}

/**
 * The lyrics of the track playing, loaded from the server when the track changes, following
 * playback; a press on a timed line seeks to it.
 */
@Composable
fun CurrentLyrics(model: AppState, centered: Boolean = false, embedded: Boolean = false) {
    val state by model.playback.playbackState.collectAsState()
    val settings by model.settingsStore.state.collectAsState()
    val track = state.track
    // Pairs the track id with its lyrics so a result can be checked against the track it was
    // loaded for; null means nothing is loaded.
    var lyrics by remember { mutableStateOf<Pair<String, Lyrics>?>(null) }
    // Keyed on the track id, so a track change cancels any load still running and starts the
    // effect again.
    LaunchedEffect(track?.id) {
        // The id check skips a reload when the held pair already belongs to this track. For
        // example, if the track goes from A to null and back to A, the A lyrics are kept.
        if (track != null && lyrics?.first != track.id) {
            // Clearing first hides the previous lyrics and makes isLoading true while the fetch
            // runs.
            lyrics = null
            lyrics = track.id to TrackLyricsLoader(model).runSuspend(track)
        }
    }
    // The takeIf keeps the old track's lyrics off screen in the frame between the track change and
    // the effect clearing them. isLoading is true when there is a track and the held pair is
    // missing or belongs to another track. positionMs is a lambda, so each call reads
    // livePositionMs afresh.
    LyricsPanel(
        lyrics = lyrics?.takeIf { it.first == track?.id }?.second,
        isLoading = track != null && lyrics?.first != track.id,
        positionMs = { model.playback.livePositionMs() },
        animationSpeed = LyricsAnimationHolder.current,
        showBlur = settings.blurDistantLyricLines,
        textSize = settings.lyricsTextSize,
        activeColor = settings.lyricsActiveLineColor,
        hasTrack = track != null,
        isPlaying = state.isPlaying,
        onSeek = { model.playback.seekTo(it) },
        karaokeMode = settings.karaoke,
        secondaryLine = settings.lyricsSecondaryLine,
        centered = centered,
        embedded = embedded,
    )
}

/** The play queue of [model], for the side panel and Now Playing. */
@Composable
fun CurrentQueue(model: AppState) {
    val state by model.playback.playbackState.collectAsState()
    QueuePanel(
        state = state,
        coverUrl = { id -> model.coverArtUrl(id, 80) },
        onPlay = { model.playback.playIndex(it) },
        onMove = { from, to -> model.playback.moveItem(from, to) },
        onRemove = { model.playback.removeAt(it) },
        onClear = { model.playback.clearUpcoming() },
    )
}

/** The side panel of the window: the queue or the lyrics, as the side-panel setting says. */
@Composable
fun SidePanelContent(model: AppState) {
    val settings by model.settingsStore.state.collectAsState()
    // A saved nowPlayingLastPanel wins over defaultSidePanel; any value other than LYRICS shows
    // the queue.
    when (settings.nowPlayingLastPanel ?: settings.defaultSidePanel) {
        SidePanel.LYRICS -> CurrentLyrics(model)
        else -> CurrentQueue(model)
    }
}

/**
 * Now Playing: the track playing (or the station), with the lyrics or the queue beside it, the
 * sleep timer, the equalizer and the mini player; the resume prompt and the card for what another
 * device plays.
 */
@Composable
fun NowPlayingPage(model: AppState, onOpenMiniPlayer: () -> Unit) {
    val colors = AppTheme.colors
    val state by model.playback.playbackState.collectAsState()
    val settings by model.settingsStore.state.collectAsState()
    val sleepActive by model.sleepTimerActive.collectAsState()
    val sleepEndsAt by model.sleepTimerEndsAt.collectAsState()
    val volume by model.playback.volumeStateFlow().collectAsState()
    val savedQueue by model.playQueueSync.savedQueue.collectAsState()
    val remote by model.playQueueSync.remoteNowPlaying.collectAsState()
    val scope = rememberCoroutineScope()
    // The overlay starts from nowPlayingLastPanel, read once when the page is first composed; any
    // value other than QUEUE or LYRICS starts with no panel. The header toggles change only this
    // local state and never write it back to settings.
    var overlay by remember {
        mutableStateOf(
            when (settings.nowPlayingLastPanel) {
                SidePanel.QUEUE -> NowPlayingOverlay.QUEUE
                SidePanel.LYRICS -> NowPlayingOverlay.LYRICS
                else -> NowPlayingOverlay.NONE
            },
        )
    }
    var equalizerOpen by remember { mutableStateOf(false) }
    var playOnOpen by remember { mutableStateOf(false) }
    // The speaker whose rename prompt is open, or null when none is. PlayOnPopup's onRename sets
    // it and the prompt's callback clears it.
    var renaming by remember { mutableStateOf<app.renlevo.android.api.cast.CastDevice2?>(null) }
    val castName by model.castDeviceName.collectAsState()
    // What another device plays is asked for while this page shows.
    LaunchedEffect(settings.playback.showContinueCard) {
        // The loop condition reads the value captured when the effect started. Because the effect
        // is keyed on the same setting, switching the setting off cancels the loop rather than
        // relying on the check. While the setting is on, the remote state is refreshed every 30
        // seconds.
        while (settings.playback.showContinueCard) {
            model.playQueueSync.refreshRemote()
            delay(30_000L)
        }
    }
    // A SleepTimer is built only while a timer runs. Its menu lambda builds the items when the
    // menu opens, so they match the state at that moment.
    val sleepTimer = if (sleepActive) SleepTimer(sleepEndsAt) { sleepTimerItems(model) } else null

    Box(Modifier.fillMaxSize().background(colors.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Spacing.medium, vertical = Spacing.small),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The card shows only when a remote entry exists and the setting is on. Its
                // weight(1f) takes the free width, leaving the icons at the end of the row.
                remote?.takeIf { settings.playback.showContinueCard }?.let { other ->
                    ContinueCard(
                        nowPlaying = other,
                        nowMillis = model.playQueueSync.remoteCheckedAt,
                        onContinue = { model.continueHere(other) },
                        onHide = { model.playQueueSync.dismissRemote() },
                        modifier = Modifier.weight(1f).padding(end = Spacing.medium),
                        coverArt = { id, m -> Image(coverArtPainter(model.coverArtUrl(id, 80), 80), null, m, contentScale = ContentScale.Crop) },
                    )
                }
                // For radio, the lyrics, queue and sleep toggles leave the header; the radio scene
                // gets its own sleep menu through sleepMenuItems.
                if (!state.isRadio) {
                    HeaderToggle(Icons.Filled.Lyrics, "Lyrics", overlay == NowPlayingOverlay.LYRICS) {
                        // Pressing the open panel's toggle closes it, while pressing the other
                        // toggle switches straight over. For example, with LYRICS open, Queue sets
                        // QUEUE.
                        overlay = if (overlay == NowPlayingOverlay.LYRICS) NowPlayingOverlay.NONE else NowPlayingOverlay.LYRICS
                    }
                    HeaderToggle(Icons.Filled.QueueMusic, "Queue", overlay == NowPlayingOverlay.QUEUE) {
                        overlay = if (overlay == NowPlayingOverlay.QUEUE) NowPlayingOverlay.NONE else NowPlayingOverlay.QUEUE
                    }
                    WithTooltip("Sleep Timer") {
                        MenuButton({ sleepTimerItems(model) }) {
                            HeaderIcon(Icons.Filled.Bedtime, "Sleep Timer", sleepActive)
                        }
                    }
                }
                Box {
                    // Shows as active while castName is set. The press goes through
                    // onOutputPressed with the "now-playing" tag and a lambda that opens the
                    // popup.
                    HeaderToggle(if (castName != null) castConnectedIcon else castIcon, castName?.let { "Playing on $it" } ?: "Play on", castName != null) {
                        onOutputPressed("now-playing") { playOnOpen = true }
                    }
                    if (playOnOpen) PlayOnPopup(model, onRename = { renaming = it }, onDismiss = { playOnOpen = false })
                }
                HeaderToggle(Icons.Filled.Equalizer, "Equalizer", settings.equalizer.enabled) { equalizerOpen = true }
                // Always drawn inactive, since the mini player opens elsewhere through
                // onOpenMiniPlayer.
                HeaderToggle(Icons.Filled.PictureInPictureAlt, "Mini Player", false, onOpenMiniPlayer)
            }
            // The radio scene's onCastClick opens the popup directly, without going through
            // onOutputPressed.
            if (state.isRadio) {
                RadioNowPlayingScene(
                    playerState = state,
                    coverImage = { url, m -> Image(coverArtPainter(url, 600), null, m, contentScale = ContentScale.Crop) },
                    volume = volume,
                    onVolumeChange = { model.playback.setVolume(it) },
                    onStop = model.stopRadio,
                    castDeviceName = castName,
                    onCastClick = { playOnOpen = true },
                    sleepMenuItems = { sleepTimerItems(model) },
                    sleepActive = sleepActive,
                    onPrevious = { model.stepStation(-1) },
                    onNext = { model.stepStation(1) },
                )
            } else {
                Row(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // The run lambda launches suspend actions, such as the cover-art ones, in
                        // this page's rememberCoroutineScope, so they are cancelled when the page
                        // leaves composition.
                        NowPlayingContentFor(model, settings.nowPlayingTimeDisplay, sleepTimer) { scope.launch { it() } }
                    }
                    if (overlay != NowPlayingOverlay.NONE) {
                        // The side panel has a fixed width of 380 dp, and the weighted cover box
                        // takes the rest of the row.
                        Box(Modifier.width(380.dp).fillMaxHeight().background(colors.surface)) {
                            if (overlay == NowPlayingOverlay.LYRICS) CurrentLyrics(model) else CurrentQueue(model)
                        }
                    }
                }
            }
        }
        // While a saved queue is held, the resume prompt covers the page. Continue and Start Over
        // both call resumeQueue, differing only in fromStart, and Cancel dismisses the saved
        // queue. getOrNull gives a null title when the start index falls outside the track list.
        savedQueue?.let { queue ->
            val index = PlayQueueSync.startIndex(queue)
            ContinuePrompt(
                trackIndex = index,
                totalTracks = queue.tracks.size,
                onContinue = { model.resumeQueue(queue, fromStart = false) },
                onStartOver = { model.resumeQueue(queue, fromStart = true) },
                onCancel = { model.playQueueSync.dismissResumable() },
                isPlaylist = true,
                resumeTitle = queue.tracks.getOrNull(index)?.title,
            )
        }
        // These children come after the Column in the Box, so they are drawn on top of the page.
        renaming?.let { speaker -> RenameSpeakerPrompt(model, speaker) { renaming = null } }
        if (equalizerOpen) {
            EqualizerDialog(
                settings = settings.equalizer,
                savedPresets = settings.equalizerPresets,
                onChange = model::setEqualizer,
                onImport = model::importEqualizerPreset,
                onDismiss = { equalizerOpen = false },
            )
        }
    }
}

/**
 * Collects the state and settings itself and merges the local star and rating overrides with the
 * track's own values. It then wires the callbacks of NowPlayingScene to playback, library actions
 * and settings.
 */
@Composable
private fun NowPlayingContentFor(model: AppState, timeDisplay: String, sleepTimer: SleepTimer?, run: (suspend () -> Unit) -> Unit) {
    val state by model.playback.playbackState.collectAsState()
    val settings by model.settingsStore.state.collectAsState()
    val track = state.track
    // Stars and ratings given anywhere show at once; the server hears of them in the background.
    val actions = model.libraryActions
    val starred by actions.starred.collectAsState()
    val ratings by actions.ratings.collectAsState()
    // A local entry wins over the track's own flag; for example, a starred map holding false for
    // the id shows a server-starred track as not liked. With no track, liked is false.
    val liked = track?.let { starred[it.id] ?: it.isStarred } == true
    // Falls back to the track's userRating, then to 0 when there is no track or neither value is
    // set.
    val rating = track?.let { ratings[it.id] ?: it.userRating } ?: 0
    // onToggleTimeDisplay toggles the value stored at update time, not the timeDisplay passed in.
    // onSkip adds seconds × 1000 to the live position and clamps at 0, so at 4000 ms a skip of -10
    // seeks to 0.
    NowPlayingScene(
        playerState = state,
        imageContent = { coverId, m ->
            contextMenuArea(items = { track?.let { coverArtItems(model, it, coverId, run) }.orEmpty() }) {
                Image(coverArtPainter(model.coverArtUrl(coverId, 800), 800), contentDescription = "Cover", modifier = m, contentScale = ContentScale.Crop)
            }
        },
        onLikeClick = { _ ->
            track?.let { actions.setFavorite(it, !liked) }
        },
        onArtistClick = { model.navigate(app.renlevo.desktop.SidebarItem.ARTISTS) },
        onAlbumClick = { model.navigate(app.renlevo.desktop.SidebarItem.ALBUMS) },
        isLiked = liked,
        timeDisplayMode = TimeDisplayMode.parse(timeDisplay),
        onToggleTimeDisplay = {
            model.settingsStore.update { it.copy(nowPlayingTimeDisplay = TimeDisplayMode.parse(it.nowPlayingTimeDisplay).toggle().name) }
        },
        onPrevClick = { model.playback.rewindOrStepBack() },
        onPlayPauseClick = { model.playback.togglePlay() },
        onNextClick = { model.playback.next() },
        onOpenCover = null,
        onScrubTo = { model.playback.seekToFraction(it) },
        rating = rating,
        onRateTrack = { stars ->
            track?.let { actions.rate(listOf(it.id), stars) }
        },
        onShuffleClick = { model.playback.toggleShuffle() },
        onRepeatClick = { model.playback.cycleRepeat() },
        sleepTimer = sleepTimer,
        skipSeconds = settings.jumpIntervalSeconds,
        onSkip = { seconds -> model.playback.seekTo((model.playback.livePositionMs() + seconds * 1000L).coerceAtLeast(0L)) },
        showQualityBadge = settings.showQualityBadge,
    )
}

@Composable
private fun HeaderIcon(icon: ImageVector, label: String, active: Boolean) {
    val colors = AppTheme.colors
    // A 32 dp rounded box, filled with the selection colour and tinted with the accent when
    // active, and transparent with the secondary tint otherwise.
    Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(if (active) colors.selection else Color.Transparent), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = label, tint = if (active) colors.accent else colors.textSecondary, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun HeaderToggle(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    WithTooltip(label) {
        // The label serves as both the tooltip and the icon's content description.
        Box(Modifier.onPress(onClick)) { HeaderIcon(icon, label, active) }
    }
}

/**
 * The server's internet radio stations; a press plays one, and Now Playing shows it. Add Station
 * asks for a new one's name, stream address and homepage, one prompt each; a row's menu deletes it.
 */
@Composable
fun RadioStationsPage(model: AppState) {
    val colors = AppTheme.colors
    val stations by model.radioStations.collectAsState()
    val state by model.playback.playbackState.collectAsState()
    // Stays false until the first load returns, so the loading indicator shows instead of the
    // empty state at first.
    var loaded by remember { mutableStateOf(false) }
    // The answers given so far while a station is added; null while none is.
    var adding by remember { mutableStateOf<List<String>?>(null) }
    var deleting by remember { mutableStateOf<RadioStation?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it loads once each time the page enters composition.
    LaunchedEffect(Unit) {
        model.loadRadioStations()
        loaded = true
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = Spacing.large, vertical = Spacing.medium)) {
                // An empty list starts the add flow at its first step, the name.
                SceneHeader("Radio") { Button("Add Station", ButtonStyle.PRIMARY, { adding = emptyList() }) }
            }
            when {
                !loaded -> LoadingIndicator()
                stations.isEmpty() -> EmptyState("No stations", "Press Add Station to add one; stations added on the server show here too.", Icons.Filled.Radio)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by station id keeps each row's identity when the list is
                    // reloaded after an add or delete.
                    items(stations, key = { it.id }) { station ->
                        val playing = state.station?.id == station.id
                        contextMenuArea({ listOf(MenuItem.ToggleItem("Delete") { deleting = station }) }) {
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    // Starts the station, then moves to Now Playing, which shows
                                    // the radio scene while state.isRadio holds.
                                    model.playStation(station)
                                    model.navigate(app.renlevo.desktop.SidebarItem.NOW_PLAYING)
                                }.background(if (playing) colors.selection else Color.Transparent)
                                    .padding(horizontal = Spacing.large, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Icon(Icons.Filled.Radio, contentDescription = null, tint = if (playing) colors.accent else colors.textSecondary)
                                Column(Modifier.weight(1f)) {
                                    Text(station.name, style = Typography.label, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(station.streamUrl, style = Typography.caption, color = colors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }
        adding?.let { answers ->
            // Each step is a prompt of its own, so the field starts empty and takes the focus.
            key(answers.size) {
                // answers.size, from 0 to 2, picks the title and placeholder; only the third step,
                // the homepage, may be left empty. The first two steps submit with "Next" and the
                // last with "Add". Submitting the third answer makes a list of 3, which takeIf
                // turns into null, closing the prompt.
                NamePrompt(
                    title = listOf("New Station", "Stream Address", "Homepage")[answers.size],
                    confirmText = if (answers.size < 2) "Next" else "Add",
                    placeholder = listOf("Station name", "https://…", "https://… (optional)")[answers.size],
                    allowEmpty = answers.size == 2,
                    onSubmit = { answer ->
                        adding = (answers + answer).takeIf { it.size < 3 }
                        if (answers.size == 2) scope.launch {
                            // At the last step answers holds the name and stream address, and
                            // answer is the homepage; the three go to RadiosLoadCoroutine.
                            RadiosLoadCoroutine(model, answers[0], answers[1], answer).runSuspend(this)
                            // Reloading after the call brings the new station into the list.
                            model.loadRadioStations()
                        }
                    },
                    onDismiss = { adding = null },
                )
            }
        }
        // Confirming clears deleting before launching, so the dialog closes at once while the call
        // runs.
        deleting?.let { station ->
            ConfirmDialog(
                title = "Delete “${station.name}”?",
                message = "The station is removed from the server.",
                confirmLabel = "Delete",
                onConfirm = {
                    deleting = null
                    scope.launch {
                        // Passes the station to SaveRadioStationCoroutine, then reloads the list
                        // so the deleted row disappears.
                        SaveRadioStationCoroutine(model, station).runSuspend(this)
                        model.loadRadioStations()
                    }
                },
                onDismiss = { deleting = null },
            )
        }
    }
}
