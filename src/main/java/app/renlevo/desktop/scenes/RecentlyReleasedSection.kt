/*
 * Draws the desktop Recently Released screen in Compose, switching between an albums tab and a
 * singles tab. The albums tab is drawn entirely by the caller's tabBody, which receives the shared
 * header. The singles tab is a lazy list that shows exactly one state, chosen in priority order: a
 * notice for other count modes, an error, loading, total failure, empty, or the tracks. Loading
 * state is shared with the caller through onLoaded: it is reset to false when the filter inputs
 * change, and the Retry button passes true. Track rows add selection through a remembered
 * selection state, and add a context menu when a builder is given.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesomeMotion
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.AutoAwesomeMotion
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.android.model.LoadFailure
import app.renlevo.android.model.SinglesResult
import app.renlevo.android.model.AlbumCountMode
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/** Content area for the selected Recently released tab. */
@Composable
internal fun RecentlyReleasedScene(
    tab: SyncService,
    onTabSelected: (SyncService) -> Unit,
    tabBody: @Composable ((@Composable () -> Unit) -> Unit),
    unplayedOnly: Boolean,
    onUnplayedToggle: () -> Unit,
    countMode: AlbumCountMode,
    singles: SinglesResult?,
    loadingOnly: Boolean,
    errorMessage: String?,
    onLoaded: (Boolean) -> Unit,
    extra: Any? = null,
    onPlayAll: (List<Track>, Int) -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    listState: LazyListState = rememberLazyListState(),
    scanStatus: String? = null,
    downloadedOnly: Boolean = false,
    menuBuilder: ((Track, () -> Unit) -> List<MenuItem>)? = null,
    iconContent: @Composable ((String, Modifier) -> Unit) = {_, _ -> },
) {
    val colors = AppTheme.colors
    // Tab selector plus the unplayed filter, shared by both tabs.
    val header: @Composable () -> Unit = {
        TabSelector(SyncService.entries, tab, { it.title }, onTabSelected)
        UnplayedToggle(unplayedOnly, onUnplayedToggle)
    }
    // The Box paints the theme background behind whichever tab is shown.
    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        when (tab) {
            // The albums body gets the header as a lambda, so it decides where the tab selector
            // and filter appear in its own layout.
            SyncService.ALBUMS -> tabBody(header)
            SyncService.SINGLES -> {
                // Clear the loaded flag whenever the filter, count mode or [extra] changes.
                LaunchedEffect(unplayedOnly, countMode, extra) {
                    // This effect runs when the singles tab enters composition and again whenever
                    // one of the three keys changes. Switching from albums back to singles
                    // therefore also clears the flag.
                    onLoaded(false)
                }
                // Retry is wired to onLoaded(true), so pressing it reports the loaded flag to the
                // caller rather than reloading here.
                SinglesList(listState, header, countMode, singles, loadingOnly, errorMessage,
                    { onLoaded(true) }, onPlayAll, onPlay, onShuffle,
                    scanStatus, downloadedOnly, menuBuilder, iconContent)
            }
        }
    }
}

@Composable
private fun UnplayedToggle(unplayedOnly: Boolean, onToggle: () -> Unit) {
    // The filled icon together with the primary style marks the filter as active, and the outlined
    // icon marks it as off.
    ActionButton(icon = if (unplayedOnly) Icons.Filled.AutoAwesomeMotion else Icons.Outlined.AutoAwesomeMotion,
        label = if (unplayedOnly) "Showing unplayed only" else "Show unplayed only",
        onClick = onToggle, primary = unplayedOnly)
}

/** Singles list: header, then an error, a loading indicator, an empty state or the tracks. */
@Composable
private fun SinglesList(
    state: LazyListState,
    header: @Composable () -> Unit,
    countMode: AlbumCountMode,
    exact: SinglesResult?,
    loadingOnly: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onPlayAll: (List<Track>, Int) -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    scanStatus: String?,
    downloadedOnly: Boolean,
    menuBuilder: ((Track, () -> Unit) -> List<MenuItem>)?,
    iconContent: @Composable ((String, Modifier) -> Unit),
) {
    // A null result is treated as an empty list so the play-button check and the rows can use
    // exactList. Null is still checked separately below to tell loading apart from empty.
    val exactList: List<Track> = exact?.tracks() ?: emptyList()
    // The selection is remembered across recompositions. isSelected is asked with track ids.
    val trackMatcher = rememberSelectionState<String>()
    // Play and Shuffle are only offered when there are singles to play.
    val hasRecentlyReleased = countMode.isReleaseCounts && exactList.isNotEmpty()
    // Top and sides use the section spacing, while the bottom uses its own spacing.
    val singlesPadding = PaddingValues(Spacing.sectionSpacing(), Spacing.sectionSpacing(), Spacing.sectionSpacing(), Spacing.bottomSpacing())
    LazyColumn(modifier=Modifier.fillMaxSize(), state=state, contentPadding=singlesPadding, verticalArrangement=Arrangement.spacedBy(2.dp)) {
        // The header item is always the first row, whatever state follows.
        item {
            SceneHeader("Recently Released") {
                header()
                if (hasRecentlyReleased) {
                    ActionButton(icon = Icons.Filled.PlayArrow, label = "Play", onClick = onPlay, primary = true)
                    ActionButton(icon = Icons.Filled.Shuffle, label = "Shuffle", onClick = onShuffle)
                }
            }
        }
        when {
            // This check comes before any error or result check, so in other count modes nothing
            // from singles is shown, even when loaded; browsing downloads only says so.
            !countMode.isReleaseCounts -> if (downloadedOnly) item(content = downloadedOnlyNoticeItem) else item {
                Text("Singles aren't available in this mode.", style = Typography.bodySmall)
            }
            // An error replaces the list only when there is no result. If a result is already
            // present and a new error arrives, that result stays on screen.
            errorMessage != null && exact == null -> item { SinglesUnavailable(errorMessage, onRetry) }
            // No result yet: still loading.
            exact == null -> item {
                if (loadingOnly || errorMessage == null) {
                    LoadingIndicator()
                }
            }
            // Not a single release could be read: offer a retry.
            exact.status() == LoadFailure.NOTHING_COULD_BE_READ -> item { SinglesUnavailable(
                "None of these releases could be loaded.", onRetry) }
            exactList.isEmpty() -> item {
                Text("No recent singles.", style = Typography.bodySmall)
            }
            else -> {
                // The footer sits above the first track and appears if the scan was limited, if
                // any release failed, or both.
                if (exact.isLimited() || exact.failedCount() > 0) item { ScanFooter(exact) }
                // Keys are built from track ids. A LazyColumn requires unique keys, so two tracks
                // with the same id would fail here.
                itemsIndexed(exactList, key = { _, track -> "single-" + track.id }) { index, track ->
                    val onClick = { onPlayAll(exactList, index) }
                    val row = @Composable {
                        // Both isPlaying and isCurrent are true only for the track whose id equals
                        // scanStatus. Selection is handed to the selection state along with the
                        // full list.
                        LibraryTrackRow(
                            track = track,
                            index = index,
                            isPlaying = track.id == scanStatus,
                            onClick = onClick,
                            coverContent = iconContent,
                            isCurrent = track.id == scanStatus,
                            showAlbum = true,
                            onSelect = { target -> trackMatcher.handleTrackSelection(target, track, exactList) },
                            isSelected = trackMatcher.isSelected(track.id),
                        )
                    }
                    // Without a menu builder the row is drawn bare.
                    if (menuBuilder != null) contextMenuArea({ menuBuilder(track, onClick) }) { row() } else row()
                }
            }
        }
    }
}

/** Error state for singles that couldn't be loaded, with a Retry button. */
@Composable
private fun SinglesUnavailable(message: String, onRetry: () -> Unit) {
    val theme = AppTheme.colors
    // The centred column stacks icon, title, message and Retry with item spacing between them.
    Column(
        Modifier.fillMaxWidth().padding(vertical = Spacing.blockSpacing()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.itemSpacing)
    ) {
        Icon(Icons.Filled.WarningAmber, null, Modifier.size(28.dp), tint = theme.textSecondary)
        Text("Couldn't load singles", color = theme.textPrimary, style = Typography.title)
        Text(message, color = theme.textSecondary, style = Typography.bodySmall)
        ActionButton(icon = Icons.Filled.Refresh, label = "Retry", onClick = onRetry)
    }
}

/** Footer noting a limited scan and releases that failed to load. */
@Composable
private fun ScanFooter(exact: SinglesResult) {
    val theme = AppTheme.colors
    // The two notes are independent, so one, both or neither may show. Both are caption-sized
    // secondary text.
    Column(Modifier.fillMaxWidth().padding(bottom = Spacing.itemSpacing),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (exact.isLimited()) {
            Text("Singles from the newest 300 releases.", color = theme.textSecondary, style = Typography.caption)
        }
        // Only a count above zero shows the warning row. The number itself is not displayed.
        if (exact.failedCount() > 0) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(Icons.Filled.WarningAmber, null, Modifier.size(12.dp), tint = theme.textSecondary)
                Text("Some releases couldn't be loaded.", color = theme.textSecondary, style = Typography.caption)
            }
        }
    }
}
