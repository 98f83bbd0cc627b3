/*
 * Scans a track library page by page, keeps the tracks that satisfy a smart playlist's rules, and
 * shows them as a playable list. A LaunchedEffect keyed on the playlist id and a ScanKey either
 * reuses a ScanCache entry or calls scanLibrary. It then resolves playlist memberships through
 * matchLookup and filters the tracks with SmartPlaylistEngine, storing the outcome in scanState.
 * The rendered list comes from sorting and limiting those matches. The counters refreshCount and
 * rerollCount exist only to re-key the scan and the ordering, and all local state resets when the
 * playlist id changes.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.Track
import app.renlevo.android.model.SmartPlaylistEngine
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads pages of 500 tracks from offset 0 upward, keeping each id once in first-seen order and
 * reporting the running unique count through onProgress. It stops when a page is empty or shorter
 * than 500. For example, with 1,200 tracks it reads pages of 500, 500 and 200 and returns after
 * the third. If all 200 pages are full, it returns those tracks marked truncated. The maxMs
 * timeout applies to each page separately, not to the whole scan.
 */
suspend fun scanLibrary(
    source: TrackSource,
    maxMs: Long = 30_000,
    onProgress: (Int) -> Unit = {},
): SmartPlaylistScan {
    val pageSize = 500
    // putIfAbsent keeps the first copy when a later page repeats an id, so the result and the
    // progress count hold unique tracks only.
    val tracks = LinkedHashMap<String, Track>()
    var offset = 0
    // At most 200 full pages are read; a library beyond that is reported as truncated.
    repeat(200) {
        val page = try {
            // A timeout is rethrown as IOException because TimeoutCancellationException is a
            // CancellationException. The scene's effect rethrows cancellations, so without this
            // conversion a stalled server would never reach the Failed state.
            withTimeout(maxMs) { source.fetchPage(offset, pageSize) }
        } catch (timeout: TimeoutCancellationException) {
            throw IOException("The server stopped answering while scanning your library.", timeout)
        }
        if (page.isEmpty()) return SmartPlaylistScan(tracks.values.toList(), truncated = false)
        for (track in page) tracks.putIfAbsent(track.id, track)
        onProgress(tracks.size)
        // A short page must be the last, which saves one more fetch that would come back empty.
        if (page.size < pageSize) return SmartPlaylistScan(tracks.values.toList(), truncated = false)
        offset += pageSize
    }
    return SmartPlaylistScan(tracks.values.toList(), truncated = true)
}

/**
 * Returns null whenever anything matched. Otherwise it tells an empty library apart from a library
 * where no song matched the rules.
 */
fun emptyMatchNotice(scannedCount: Int, matchedCount: Int): SmartPlaylistEmptyState? =
    when {
        matchedCount > 0 -> null
        scannedCount == 0 -> SmartPlaylistEmptyState(
            "Nothing to match against",
            "Your library came back empty, so these rules have not been tested against anything yet.",
        )
        else -> SmartPlaylistEmptyState("No matches", "No songs in the library match these rules.")
    }

@Composable
fun SmartPlaylistDetailScene(
    playlist: SmartPlaylist,
    source: TrackSource,
    matchLookup: suspend (Set<String>) -> Map<String, Set<String>> = { emptyMap() },
    cacheKey: String? = null,
    onPlay: (List<Track>, Int) -> Unit,
    onPlayAll: (List<Track>) -> Unit,
    onShuffle: (List<Track>) -> Unit,
    onSaveSnapshot: ((SmartPlaylist, List<Track>) -> Unit)? = null,
    onEditRules: ((SmartPlaylist) -> Unit)? = null,
    serverPlaylists: List<Pair<String, String>> = emptyList(),
    onBack: (() -> Unit)? = null,
    currentTrackId: String? = null,
    menuItems: ((Track, () -> Unit) -> List<MenuItem>)? = null,
    coverArt: @Composable (String, Modifier) -> Unit = { _, _ -> },
) {
    val colors = AppTheme.colors
    // Every piece of remembered state is keyed on playlist.id, so opening another playlist starts
    // again from Scanning with zeroed counters and the editor closed.
    var scanState by remember(playlist.id) { mutableStateOf<ScanState>(ScanState.Scanning) }
    var scannedCount by remember(playlist.id) { mutableStateOf(0) }
    var refreshCount by remember(playlist.id) { mutableStateOf(0) }
    var rerollCount by remember(playlist.id) { mutableStateOf(0) }
    var showEditor by remember(playlist.id) { mutableStateOf(false) }

    // Changing the rules, the match mode or cacheKey restarts the scan. Incrementing refreshCount
    // restarts it even when all of those stay the same.
    val scanKey = remember(playlist.rules, playlist.match, cacheKey, refreshCount) {
        ScanKey(playlist.rules, playlist.match, cacheKey, refreshCount)
    }

    // When a key changes, Compose cancels the running effect before starting a new one, so an
    // older scan cannot overwrite a newer result.
    LaunchedEffect(playlist.id, scanKey) {
        // State is reset first so that a restart shows the spinner rather than stale results or an
        // old progress count.
        scanState = ScanState.Scanning
        scannedCount = 0
        // On a cache hit no pages are fetched, so scannedCount stays 0 and the progress caption is
        // hidden.
        val cached = cacheKey?.let { ScanCache.getCached(it) }
        val scan = if (cached != null) {
            cached
        } else {
            val fresh = try {
                scanLibrary(source) { scannedCount = it }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                scanState = ScanState.Failed(ex.message?.takeIf(String::isNotBlank) ?: "Could not read your library.")
                return@LaunchedEffect
            }
            // Only a successful fresh scan is cached. Failures leave the cache untouched.
            if (cacheKey != null) ScanCache.putCached(cacheKey, fresh)
            fresh
        }
        val ids = SmartPlaylistEngine.matchingIds(playlist)
        // A failed lookup falls back to no memberships instead of failing the scan.
        val lookup = if (ids.isEmpty()) {
            emptyMap()
        } else {
            // runCatching also catches CancellationException, so it is rethrown explicitly to keep
            // cancellation working.
            runCatching { matchLookup(ids) }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyMap())
        }
        val matches = scan.tracks.filter {
            SmartPlaylistEngine.matches(playlist, it, playlistMembers = lookup)
        }
        scanState = ScanState.Done(scan, matches)
    }

    val matches = (scanState as? ScanState.Done)?.matched
    // rerollCount has no use other than being a key here. Bumping it reruns
    // SmartPlaylistEngine.sort on the same matches.
    val ordered = remember(matches, playlist.sort, playlist.limit, rerollCount) {
        val sorted = SmartPlaylistEngine.sort(matches.orEmpty(), playlist.sort)
        val limit = playlist.limit
        // A null limit or one of 0 or less means no limit. For example, 250 matches with a limit
        // of 100 keep the first 100 after sorting.
        if (limit != null && limit > 0) sorted.take(limit) else sorted
    }
    val selection = remember(playlist.id) { SelectionState<String>() }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(colors.background),
            contentPadding = PaddingValues(
                start = Spacing.lg,
                top = Spacing.md,
                end = Spacing.lg,
                bottom = Spacing.xxl,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onBack != null) BackButton(onBack)
                    Box(Modifier.weight(1f))
                    SmartPlaylistMenuButton(
                        playlist,
                        ordered,
                        onEditRules?.let { { showEditor = true } },
                        onSaveSnapshot,
                        { rerollCount++ },
                    )
                }
            }
            when (val state = scanState) {
                is ScanState.Scanning -> item {
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                        if (scannedCount > 0) Text("Scanning your library: %,d songs so far".format(scannedCount), color = colors.textSecondary, style = Typography.caption)
                        LoadingIndicator(fillMaxSize = false)
                    }
                }
                is ScanState.Failed -> item {
                    // Clearing the whole cache makes the rerun fetch fresh data. Bumping
                    // refreshCount changes scanKey, which restarts the effect.
                    ErrorState(state.message, onRetry = {
                        ScanCache.clear()
                        refreshCount++
                    })
                }
                is ScanState.Done -> {
                    item { SmartPlaylistHeader(playlist, ordered, onPlayAll, onShuffle) }
                    if (state.scan.truncated) {
                        item { TruncationNotice() }
                    }
                    // The count passed here is taken after the limit. Any match still leaves at
                    // least one row whenever a positive limit is set.
                    val empty = emptyMatchNotice(state.scan.tracks.size, ordered.size)
                    if (empty != null) {
                        item { EmptyState(empty.title, empty.detail) }
                    } else {
                        // Each row hands the full ordered list plus its own index to onPlay, so
                        // playback continues through the rest of the list.
                        itemsIndexed(ordered) { index, track ->
                            TrackListRow(
                                track = track,
                                isCurrent = track.id == currentTrackId,
                                selection = selection,
                                onClick = { onPlay(ordered, index) },
                                menuItems = menuItems,
                                coverArt = coverArt,
                                index = index,
                                tracks = ordered,
                            )
                        }
                        // The footer counts matches before the limit. With 250 matches of 5,000
                        // songs and a limit of 100, it shows 100 rows but reads "Matched 250 of
                        // 5,000".
                        item {
                            Text(
                                "Matched %,d of %,d scanned songs".format(state.matched.size, state.scan.tracks.size),
                                modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm),
                                color = colors.textMuted,
                                style = Typography.caption,
                            )
                        }
                    }
                }
            }
        }
        // Saving closes the prompt before forwarding the edited playlist. Dismissing only closes
        // it.
        if (showEditor && onEditRules != null) {
            SmartPlaylistEditorPrompt(
                playlist,
                serverPlaylists,
                { updated ->
                    showEditor = false
                    onEditRules(updated)
                },
                { showEditor = false },
            )
        }
    }
}

/**
 * Shows the playlist name, a badge and a rule summary, plus Play and Shuffle buttons that do
 * nothing when the ordered list is empty.
 */
@Composable
private fun SmartPlaylistHeader(
    playlist: SmartPlaylist,
    tracks: List<Track>,
    onPlayAll: (List<Track>) -> Unit,
    onShuffle: (List<Track>) -> Unit,
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(playlist.name, color = colors.textPrimary, style = Typography.title)
            SmartBadge()
        }
        Text(summarize(playlist), color = colors.textSecondary, style = Typography.caption)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            ActionButton(Icons.Filled.PlayArrow, "Play", { if (tracks.isNotEmpty()) onPlayAll(tracks) }, true)
            ActionButton(Icons.Filled.Shuffle, "Shuffle", { if (tracks.isNotEmpty()) onShuffle(tracks) })
        }
    }
}

/**
 * Builds the overflow menu each time it is requested. Edit Rules appears only with a callback,
 * Save Snapshot only with a callback and at least one track, and Re-roll only for RANDOM sort.
 */
@Composable
private fun SmartPlaylistMenuButton(
    playlist: SmartPlaylist,
    tracks: List<Track>,
    onEditRules: (() -> Unit)?,
    onSaveSnapshot: ((SmartPlaylist, List<Track>) -> Unit)?,
    onReroll: () -> Unit,
) {
    val colors = AppTheme.colors
    MenuButton(
        {
            buildList<MenuItem> {
                if (onEditRules != null) add(MenuItem.ToggleItem("Edit Rules", onClick = { onEditRules() }))
                if (onSaveSnapshot != null && tracks.isNotEmpty()) {
                    add(MenuItem.ToggleItem("Save Snapshot to Server Playlist", onClick = { onSaveSnapshot(playlist, tracks) }))
                }
                if (playlist.sort == SmartPlaylist.Sort.RANDOM) {
                    add(MenuItem.ToggleItem("Re-roll", onClick = { onReroll() }))
                }
            }
        },
    ) {
        Box(
            modifier = Modifier.clip(CircleShape).background(colors.surfaceVariant).padding(horizontal = Spacing.sm, vertical = Spacing.xs),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.MoreHoriz, "More", Modifier.size(16.dp), colors.textPrimary)
        }
    }
}

/**
 * Shown only for a truncated scan. The 100,000 in its text equals scanLibrary's 200 pages of 500,
 * so the two figures must change together.
 */
@Composable
private fun TruncationNotice() {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.radiusSmall)).background(colors.surface).padding(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Icon(Icons.Filled.WarningAmber, null, Modifier.size(16.dp), colors.warning)
        Text("Library larger than the scan limit: results cover the first %,d songs".format(100_000), color = colors.textSecondary, style = Typography.caption)
    }
}
