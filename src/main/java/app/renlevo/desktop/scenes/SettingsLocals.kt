/*
 * Wraps values in small function objects and composable holders for album grids and track lists,
 * so each can be handed on as a lambda or rendered later. Track rows read selection, menu,
 * play-count and artist-click data from TrackListState and SelectionState and pass it all to
 * trackListItem. Lambdas built inside remember keep the same instance across recompositions until
 * one of their keys changes.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

/**
 * Ignores its input and always returns null.
 */
private object IdentityFormatter : (String) -> Nothing? {
    override fun invoke(p1: String): Nothing? = null
}

/**
 * Behaves exactly like IdentityFormatter and always returns null.
 */
private object EmptyStringHandler : (String) -> Nothing? {
    override fun invoke(p1: String): Nothing? = null
}

/**
 * Builds nothing until invoked, then returns whatever match yields for tracks and a block that
 * calls actions with the captured track and onDone.
 */
private class TrackActionsLoader(
    private val tracks: List<Track>,
    private val actions: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onDone: () -> Unit
) : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> {
        return match(tracks) { actions(track, onDone) }
    }
}

/**
 * Built and invoked in the same way as TrackActionsLoader.
 */
private class TrackActionsLoaderAlt(
    private val tracks: List<Track>,
    private val actions: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onDone: () -> Unit
) : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> {
        return match(tracks) { actions(track, onDone) }
    }
}

/**
 * When callback is null, invoking does nothing; otherwise it receives the index fixed at
 * construction.
 */
private class IndexCallbackInvoker(
    private val callback: ((Int) -> Unit)?,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(index)
    }
}

class ItemAtIndex(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items: with three items, p1 = 3 throws
     * IndexOutOfBoundsException before transform runs.
     */
    override fun invoke(p1: Int): Any? {
        return transform(items[p1])
    }
}

class AlbumGridItem(
    private val albums: List<Album>,
    private val artwork: @Composable (Album) -> Unit,
    private val onPlay: (Album) -> Unit,
    private val onPlayNext: (Album) -> Unit,
    private val onAddToQueue: (Album) -> Unit,
    private val renderCover: @Composable (Album, Modifier) -> Unit,
    private val onOpen: (Album) -> Unit
) {
    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        val album = albums[index]

        spacedItem {
            return@spacedItem AlbumItemContent(
                artwork = artwork,
                album = album,
                onPlay = onPlay,
                onPlayNext = onPlayNext,
                onAddToQueue = onAddToQueue,
                renderCover = renderCover,
                onOpen = onOpen
            ).Content()
        }
    }
}

private class TrackRowContent(
    private val track: Track,
    private val index: Int,
    private val onClick: () -> Unit,
    private val renderTitle: @Composable (String, Modifier) -> Unit,
    private val state: TrackListState,
    private val onArtistClick: ((String) -> Unit)?,
    private val selection: SelectionState<String>,
    private val tracks: List<Track>,
    private val allTracks: List<Track>
) {
    @Composable
    fun renderRow() {
        // Selection here depends on both the track id and its starred flag.
        val selected = state.trackStates.isTrackSelected(track.id, track.isStarred)

        // The menu handler only counts while the menu is enabled
        val menuHandler = state.menuHandler?.takeIf { state.isMenuEnabled() }

        // Keyed on handler and track, so the click lambda is rebuilt only when either changes; it
        // stays null when no menu handler is enabled.
        val onMenuClick = menuHandler?.let { handler ->
            remember(handler, track) {
                {
                    handler(track)
                }
            }
        }

        val marked = state.markedTrackIds.contains(track.id)

        val secondaryHandler = state.secondaryHandler

        val onSecondary = secondaryHandler?.let { handler ->
            remember(handler, track) {
                {
                    handler(track)
                }
            }
        }

        // Tracks missing from playCounts are shown with a count of 0.
        val count = state.playCounts[track.id] ?: 0

        val onArtistClickProvider = onArtistClick

        // Tracks without an artistId are skipped, so handler only ever receives a non-null id. The
        // trailing Unit makes the lambda return Unit instead of the let result.
        val onArtist = onArtistClickProvider?.let { handler ->
            remember(handler) {
                { t: Track ->
                    t.artistId?.let(handler)
                    Unit
                }
            }
        }

        val selectedAll = selection.isSelected(track.id)

        val selectAllProvider = selection
        val currentTrack = track
        val currentTracks = allTracks

        // allTracks is a key, so a new list yields a new lambda rather than one holding the old
        // list.
        val selectFn = remember(selectAllProvider, currentTrack, currentTracks) {
            { target: TrackTarget ->
                selectAllProvider.select(target, currentTrack, currentTracks)
                Unit
            }
        }

        // onArtistLongClick gets the raw String handler, while onArtistClick gets the Track
        // wrapper. tracks here is the constructor's tracks list, not the allTracks used for
        // selection.
        trackListItem(
            track = track,
            index = index,
            onClick = onClick,
            renderTitle = renderTitle,
            selected = selected,
            onMenuClick = onMenuClick,
            isSelected = marked,
            onSecondary = onSecondary,
            playCount = count,
            onArtistClick = onArtist,
            onArtistLongClick = onArtistClick,
            isMultiSelect = selectedAll,
            tracks = tracks,
            selectAware = selectFn
        )
    }
}

/**
 * Only calls content in the current composition.
 */
private class ComposableContentWrapperAlt(
    private val content: @Composable () -> Unit
) {
    @Composable
    fun renderContent() {
        return content()
    }
}

private class ComposableContentWrapper(
    private val content: @Composable () -> Unit
) {
    @Composable
    fun renderContent() {
        return content()
    }
}
