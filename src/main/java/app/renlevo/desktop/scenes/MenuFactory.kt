/*
 * Produces track menu items by giving the track list and a MenuBuilder to buildTrackItems. Every
 * constructor argument except tracks passes straight through to MenuBuilder, so a new menu action
 * needs the same parameter here, in MenuBuilder and in the forwarding call. A fresh MenuBuilder is
 * constructed each time this factory is invoked.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

/**
 * Only tracks is consumed here; queue is a separate list that goes to the builder for play-all
 * actions, so the two need not match.
 */
class MenuFactory(
    private val tracks: List<Track>,
    private val playAll: ((List<Track>, Int) -> Unit)?,
    private val selectedIds: Set<String>,
    private val track: Track,
    private val albumFilter: AlbumFilter,
    private val isPlayable: (Track) -> Boolean,
    private val isStarred: (Track) -> Boolean,
    private val playCounts: Map<String, Int>,
    private val onPlay: (Track) -> Unit,
    private val onAdd: (Track) -> Unit,
    private val onRemove: (Track) -> Unit,
    private val onRename: (Track) -> Unit,
    private val onMove: (Track) -> Unit,
    private val onLike: (Track) -> Unit,
    private val onDetails: (Track) -> Unit,
    private val onIndexed: (Track, Int) -> Unit,
    private val onShowAlbum: (Track) -> Unit,
    private val onShowArtist: (Track) -> Unit,
    private val onDownload: (Track) -> Unit,
    private val onCopy: (Track) -> Unit,
    private val onShare: (Track) -> Unit,
    private val onDelete: (Track) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onInfo: (Track) -> Unit,
    private val onOpenFolder: (Track) -> Unit,
    private val onQueue: (Track) -> Unit,
    private val queue: List<Track>,
    private val index: Int,
    private val playAllFromIndex: (List<Track>, Int) -> Unit,
) : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> {
        // The builder is passed uninvoked as factory, so buildTrackItems decides when and how
        // often the menu for track is computed.
        return buildTrackItems(
            tracks = tracks,
            factory = MenuBuilder(
                playAll = playAll,
                selectedIds = selectedIds,
                track = track,
                albumFilter = albumFilter,
                isPlayable = isPlayable,
                isStarred = isStarred,
                playCounts = playCounts,
                onPlay = onPlay,
                onAdd = onAdd,
                onRemove = onRemove,
                onRename = onRename,
                onMove = onMove,
                onLike = onLike,
                onDetails = onDetails,
                onIndexed = onIndexed,
                onShowAlbum = onShowAlbum,
                onShowArtist = onShowArtist,
                onDownload = onDownload,
                onCopy = onCopy,
                onShare = onShare,
                onDelete = onDelete,
                onSearch = onSearch,
                onInfo = onInfo,
                onOpenFolder = onOpenFolder,
                onQueue = onQueue,
                queue = queue,
                index = index,
                playAllFromIndex = playAllFromIndex,
            ),
        )
    }
}
