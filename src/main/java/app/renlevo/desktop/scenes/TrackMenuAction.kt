/*
 * Defers building a track's context menu until the action is invoked. Each call wraps the stored
 * callbacks and values in a new TrackMenuBuilder. It then passes that builder, together with
 * trackList, to TrackMatcher.matchMenu and returns the resulting items. No result is cached, so
 * every invocation creates a fresh builder.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

/**
 * trackList goes only to TrackMatcher.matchMenu. tracks and index go to the builder, which binds
 * them into play actions. Null callbacks pass through unchanged to the builder.
 */
class TrackMenuAction(
    private val trackList: List<Track>,
    private val onPlayFromList: ((List<Track>, Int) -> Unit)?,
    private val onArtistId: ((String) -> Unit)?,
    private val likedIds: Set<String>,
    private val track: Track,
    private val filter: AlbumFilter,
    private val playCounts: Map<String, Int>,
    private val onAddToQueue: (Track) -> Unit,
    private val onAddToPlaylist: (Track) -> Unit,
    private val onShare: (Track) -> Unit,
    private val onGoToAlbum: (Track) -> Unit,
    private val onDownload: (Track) -> Unit,
    private val onEdit: ((Track) -> Unit)?,
    private val onRate: ((Track, Int) -> Unit)?,
    private val onRemove: ((Track) -> Unit)?,
    private val onToggleLike: ((Track) -> Unit)?,
    private val onMoveUp: ((Track) -> Unit)?,
    private val onMoveDown: ((Track) -> Unit)?,
    private val onRename: ((Track) -> Unit)?,
    private val onDelete: ((Track) -> Unit)?,
    private val onOpenArtist: ((String) -> Unit)?,
    private val onLike: ((Track) -> Unit)?,
    private val tracks: List<Track>,
    private val index: Int,
    private val onPlayIndexed: (Int, List<Track>) -> Unit
) : () -> List<MenuItem> {
    fun buildMenu(): List<MenuItem> {
        // Named arguments keep all 24 builder parameters aligned by name. Many are lambdas of the
        // same type, so positional order could silently swap actions such as onMoveUp and
        // onMoveDown.
        return TrackMatcher.matchMenu(
            trackList,
            TrackMenuBuilder(
                onPlayFromList = onPlayFromList,
                onArtistId = onArtistId,
                likedIds = likedIds,
                track = track,
                filter = filter,
                playCounts = playCounts,
                onAddToQueue = onAddToQueue,
                onAddToPlaylist = onAddToPlaylist,
                onShare = onShare,
                onGoToAlbum = onGoToAlbum,
                onDownload = onDownload,
                onEdit = onEdit,
                onRate = onRate,
                onRemove = onRemove,
                onToggleLike = onToggleLike,
                onMoveUp = onMoveUp,
                onMoveDown = onMoveDown,
                onRename = onRename,
                onDelete = onDelete,
                onOpenArtist = onOpenArtist,
                onLike = onLike,
                tracks = tracks,
                index = index,
                onPlayIndexed = onPlayIndexed
            )
        )
    }

    /**
     * This lets the object serve directly as a () -> List<MenuItem> provider.
     */
    override fun invoke(): List<MenuItem> = buildMenu()
}
