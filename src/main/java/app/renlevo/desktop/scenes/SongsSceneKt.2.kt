package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.foundation.layout.padding
import app.renlevo.android.model.PlaybackInfo
import app.renlevo.android.model.TrackCollection
import app.renlevo.android.model.Track
import app.renlevo.desktop.Spacing

/**
 * Rows that are not under a provider read false. Because this is a static local, changing the
 * provided value recomposes everything beneath the provider.
 */
val CompactRowLocal: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The scene's header: the "Songs" title with the scene's actions beside it.
 */
@Composable
private fun songsHeader(
    collection: TrackCollection,
    onPlayAll: (TrackCollection) -> Unit,
    isLoading: Boolean,
    onBack: (Boolean) -> Unit,
    tracks: List<Track>,
    songsHeader: String?,
    selectionSummary: (Boolean) -> Unit,
    starred: List<Track>,
    query: (Int, Track?) -> Unit,
    onClear: () -> Unit,
    filter: MutableState<Boolean>
) {
    SceneHeader("Songs", Modifier.padding(horizontal = Spacing.pagePadding)) {
        // All header arguments are forwarded unchanged to the actions slot beside the title.
        songsHeaderActions(collection, onPlayAll, isLoading, onBack, tracks, songsHeader, selectionSummary, starred, query, onClear, filter)
    }
}

/**
 * The action runs only when isBusy is false; otherwise the call is dropped rather than queued.
 */
private fun invokeIfNotBusy(isBusy: Boolean, action: () -> Unit) {
    if (!isBusy) action()
}

@Composable
private fun invokeItemContent(content: @Composable () -> Unit, scope: LazyItemScope) {
    content()
}

@Composable
private fun noResultsItem(query: String, scope: LazyItemScope) = EmptyStateMessage("No results", "No songs on the server match \"$query\".")
@Composable
private fun actionItem(label: String, onClick: () -> Unit, scope: LazyItemScope) = LabeledActionButton(label, onClick)

@Composable
private fun secondaryActionItem(label: String, onClick: () -> Unit, scope: LazyItemScope) = ActionBanner(label, onClick)


/**
 * Fills the songs list: the header first, then a searching, no-results, loading, error or empty state, or the
 * tracks (preceded by an error banner when [collection] holds a message).
 */
private fun populateSongsList(
    isLoading: Boolean,
    hasSearchQuery: Boolean,
    tracks: List<Track>,
    searchQuery: Boolean,
    collection: String?,
    sceneHeaderLabel: @Composable () -> Unit,
    query: String,
    onClearSearch: () -> Unit,
    onPlayAll: () -> Unit,
    selectionState: SelectionState,
    onTrackIndexed: (Track, Int) -> Unit,
    selectedTracks: Set<Track>,
    playbackInfo: PlaybackInfo,
    onPlay: (Track) -> Unit,
    onOpen: (Track) -> Unit,
    trackGroups: Map<Track, List<Track>>,
    onReorder: (Track, Int) -> Unit,
    onAdd: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    onDownload: (Track) -> Unit,
    onShare: (Track) -> Unit,
    onMore: (Track) -> Unit,
    onInfo: (Track) -> Unit,
    onRename: (Track) -> Unit,
    onContextAction: (Track, Int) -> Unit,
    onSelectToggle: (Track) -> Unit,
    onDrag: (Track) -> Unit,
    onDelete: (Track) -> Unit,
    onMove: (Track) -> Unit,
    onHover: (Track) -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchClear: (String) -> Unit,
    onLike: (Track) -> Unit,
    onUnlike: (Track) -> Unit,
    playVia: String,
    trackRow: @Composable (Track, Int) -> Unit,
    isPlaylistTrackList: Boolean,
    rowModifier: (Track) -> Unit,
    onEditMode: Boolean,
    scope: LazyListScope
) {
    // The header item is always emitted first, whatever state follows, so it stays at the top of
    // the list even while loading or empty.
    scope.item { invokeItemContent(sceneHeaderLabel, this) }
    when {
        // The branches are checked in order and the first match wins, so this loading-with-query
        // case must stay above the plain loading case, or it could never be reached.
        isLoading && hasSearchQuery && tracks.isEmpty() -> scope.item(content = SongsSceneLambdas.searchingLambda)
        isLoading && tracks.isEmpty() -> scope.item { noResultsItem(query, this) }
        tracks.isEmpty() && searchQuery -> scope.item(content = SongsSceneLambdas.loadingLambda)
        // With no tracks and a message in collection, the message itself becomes the button label,
        // and clicking it runs onClearSearch.
        tracks.isEmpty() && collection != null -> scope.item { actionItem(collection, onClearSearch, this) }
        // Reached only when tracks is empty, not loading, searchQuery is false and collection is
        // null.
        tracks.isEmpty() -> scope.item(content = SongsSceneLambdas.noSongsLambda)
        else -> {
            // With tracks present, a message is shown as a banner above the rows rather than
            // replacing them, so the list stays usable while the message is visible.
            if (collection != null) scope.item { secondaryActionItem(collection, onClearSearch, this) }
            // One row per track, in list order; each row also gets the full tracks list along with
            // the shared callbacks.
            scope.items(tracks) { track ->
                SongListItem(track, tracks, isLoading, onPlayAll, selectionState, onTrackIndexed, selectedTracks, playbackInfo, onPlay, onOpen, trackGroups, onReorder, onAdd, onRemove, onDownload, onShare, onMore, onInfo, onRename, onContextAction, onSelectToggle, onDrag, onDelete, onMove, onHover, onSearchChange, onSearchSubmit, onSearchClear, onLike, onUnlike, playVia, trackRow, isPlaylistTrackList, rowModifier, onEditMode)
            }
        }
    }
}

private fun invokeAction(action: () -> Unit) = action()

private fun onTrackPlay(onPlay: (Track) -> Unit, track: Track) {
    onPlay(track)
}

private fun onTrackOpen(onOpen: (Track) -> Unit, track: Track) {
    onOpen(track)
}

private fun onTrackAdd(onAdd: (Track) -> Unit, track: Track) {
    onAdd(track)
}

private fun onTrackRemove(onRemove: (Track) -> Unit, track: Track) {
    onRemove(track)
}

private fun onTrackDownload(onDownload: (Track) -> Unit, track: Track) {
    onDownload(track)
}

private fun onTrackShare(onShare: (Track) -> Unit, track: Track) {
    onShare(track)
}

private fun invokeRetry(retry: () -> Unit) = retry()

private fun onTrackMore(onMore: (Track) -> Unit, track: Track) {
    onMore(track)
}

private fun onTrackInfo(onInfo: (Track) -> Unit, track: Track) {
    onInfo(track)
}

private fun onTrackRename(onRename: (Track) -> Unit, track: Track) {
    onRename(track)
}

private fun onTrackIndexed(onIndexed: (Track, Int) -> Unit, track: Track, index: Int) = onIndexed.invoke(track, index)

private fun onTrackSelectToggle(onToggle: (Track) -> Unit, track: Track) {
    onToggle(track)
}

private fun onTrackDrag(onDrag: (Track) -> Unit, track: Track) {
    onDrag(track)
}

private fun doNothing() {}

private fun onTrackDelete(onDelete: (Track) -> Unit, track: Track) = onDelete(track)

private fun onTrackMove(onMove: (Track) -> Unit, track: Track) = onMove(track)

/**
 * A non-null group takes precedence over the single track. If group is set but onGroup is null,
 * neither callback runs.
 */
private fun onTrackGroupSelected(group: List<Track>?, onGroup: ((List<Track>) -> Unit)?, onSingle: (Track) -> Unit, track: Track) {
    if (group != null) {
        onGroup?.invoke(group)
    } else {
        onSingle(track)
    }
}

private fun onTrackHover(onHover: (Track) -> Unit, track: Track) = onHover(track)
private fun onSearchChanged(onChanged: (String) -> Unit, text: String) {
    onChanged(text)
}

private fun onSearchSubmit(onSubmit: (String) -> Unit, text: String) = onSubmit(text)

private fun onSearchClear(onClear: (String) -> Unit, text: String) = onClear(text)

private fun onTrackLike(onLike: (Track) -> Unit, track: Track) {
    onLike(track)
}

private fun onTrackUnlike(onUnlike: (Track) -> Unit, track: Track) {
    onUnlike(track)
}

private fun noOpCallback() {}

private fun readSearchFlag(state: State<Boolean>): Boolean = state.value

private fun readLoadingFlag(state: State<Boolean>): Boolean = state.value

private fun readSelectionFlag(state: State<Boolean>): Boolean = state.value

private fun invokeIfNotEmpty(isEmpty: Boolean, action: () -> Unit) {
    if (!isEmpty) action()
}

private fun invokeUnlessDisabled(isDisabled: Boolean, action: () -> Unit) {
    if (!isDisabled) action()
}

private fun onTrackSwipe(onSwipe: (Track) -> Unit, track: Track) {
    onSwipe(track)
}

private fun isFeatureDisabled(): Boolean = false




private fun isPlaylistEmpty(): Boolean = false
