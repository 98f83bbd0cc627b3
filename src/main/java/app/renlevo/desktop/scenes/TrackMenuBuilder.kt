/*
 * Gathers what LocalSettings.buildTrackMenu needs for one track's menu. The list-play and artist
 * callbacks are wrapped in ListPlayAction and ArtistIdAction, and onPlayIndexed is bound to index
 * and tracks through IndexedPlayAction. The liked, favorite and play-count values come from the
 * captured state, and the other callbacks pass through as given. Every build call creates new
 * wrapper objects.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

class TrackMenuBuilder(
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
    fun build(): List<MenuItem> {
        // A null onPlayFromList stays null, so the menu receives no list-play action. Otherwise
        // the wrapper plays tracks from index, whichever track it is later handed.
        val onPlayTrackFromList = onPlayFromList?.let { ListPlayAction(it, tracks, index) }
        val onGoToArtistTrack = onArtistId?.let { ArtistIdAction(it) }
        // Liked state is membership of track.id in likedIds. For example, id "a" with likedIds
        // {"a"} gives true.
        val selected = track.id in likedIds

        // isFavorite comes from filter.matches on id and isStarred, separately from isSelected.
        // playCount falls back to 0 when playCounts has no entry for track.id.
        return LocalSettings.buildTrackMenu(
            track = track,
            onPlay = IndexedPlayAction(onPlayIndexed, index, tracks),
            onPlayTrackFromList = onPlayTrackFromList,
            onAddToQueue = onAddToQueue,
            onAddToPlaylist = onAddToPlaylist,
            onShare = onShare,
            onGoToAlbum = onGoToAlbum,
            onDownload = onDownload,
            onEdit = onEdit,
            onGoToArtist = onGoToArtistTrack,
            onRate = onRate,
            onRemove = onRemove,
            isSelected = selected,
            onToggleLike = onToggleLike,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            onRename = onRename,
            onDelete = onDelete,
            onOpenArtist = onOpenArtist,
            onLike = onLike,
            isFavorite = filter.matches(track.id, track.isStarred),
            playCount = playCounts[track.id] ?: 0
        )
    }

    /**
     * This lets the builder serve directly as a () -> List<MenuItem> provider.
     */
    override fun invoke(): List<MenuItem> = build()
}
