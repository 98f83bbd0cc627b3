/*
 * Computes the context menu for one track each time it is invoked, reading selection, album
 * filter, predicates and play counts at that moment, then forwarding them with the handlers to
 * buildTrackMenu. Handlers fill differently named slots, for example onLike becomes onChangeServer
 * and onDetails becomes onUnstarServer, so changes must follow the argument list, not the names.
 * Both play-all and select-all replay the captured queue from the captured index.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

class MenuBuilder(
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
        // Null when playAll is null, leaving onSelectAll empty; otherwise the wrapper ignores its
        // track argument and plays queue from index.
        val callback = playAll?.let { TrackSelectCallback(playAll = it, queue = queue, index = index) }
        val isSelected = track.id in selectedIds
        // Uses the track's own isStarred field, not the isStarred predicate used for liked below.
        val includedInAlbum = albumFilter.matches(track.id, track.isStarred)
        val supported = isPlayable(track)
        val liked = isStarred(track)
        // Tracks absent from playCounts report 0 plays.
        val playCount = playCounts[track.id] ?: 0
        // isSelected is passed as isUnstar, includedInAlbum as server, supported as
        // showAddTrackToPlaylist and liked as album.
        return buildTrackMenu(
            track = track,
            onPlayAll = ItemCallback(playAllFromIndex = playAllFromIndex, queue = queue, index = index),
            onSelectAll = callback,
            onPlayPrivate = onPlay,
            onAddToPrivate = onAdd,
            onRemoveFromPrivate = onRemove,
            onRenamePrivate = onRename,
            onChangePrivate = onMove,
            onChangeServer = onLike,
            onUnstarServer = onDetails,
            onShareServer = onIndexed,
            onStartRadioServer = onShowAlbum,
            isUnstar = isSelected,
            onBumpServer2 = onShowArtist,
            onDownload = onDownload,
            onRemoveDownload = onCopy,
            onDeleteLocally = onShare,
            onRemoveServer = onDelete,
            onRefreshServer = onSearch,
            menuPlaylists = onInfo,
            server = includedInAlbum,
            remove = onOpenFolder,
            showAddTrackToPlaylist = supported,
            afterCurrentOnly = onQueue,
            album = liked,
            songPlayCount = playCount,
        )
    }
}
