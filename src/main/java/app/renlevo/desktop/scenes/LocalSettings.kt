/*
 * Builds the context menu for one track as a flat list of MenuItem entries, and holds a
 * composition-local flag that defaults to false. Nearly every entry appears only when its callback
 * is passed, and some also need a track id, a download state or a URL. Dividers are added between
 * groups whether or not a group ends up with entries. Format supplies the label for the selection
 * entry.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import app.renlevo.android.model.ExternalLinks
import app.renlevo.android.model.MusicBrainzLinks
import app.renlevo.android.model.Track
import app.renlevo.desktop.ItemIdStore

object LocalSettings {

    /**
     * A static local: with no provider, readers get false. Changing the provided value recomposes
     * the whole provided subtree rather than only the readers.
     */
    val CompactRowLocal: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

    /**
     * The "Play" entry is always added and calls onPlay with no argument. Other entries hand back
     * the track captured when the list was built. Each flag argument (isFavorite, reportsPlays,
     * playsAgain, rating) only picks a label or initial value, so the list must be rebuilt after a
     * toggle for the label to change.
     */
    fun buildTrackMenu(
        track: Track,
        onPlay: () -> Unit,
        onShuffle: ((Track) -> Unit)? = null,
        onInstantMix: ((Track) -> Unit)? = null,
        onPlayNext: ((Track) -> Unit)? = null,
        onAddToQueue: ((Track) -> Unit)? = null,
        onAddToPlaylist: ((Track) -> Unit)? = null,
        onGetInfo: ((Track) -> Unit)? = null,
        onRemoveFromPlaylist: (() -> Unit)? = null,
        onShowAlbum: ((Track) -> Unit)? = null,
        onShowArtist: ((Track) -> Unit)? = null,
        onRate: ((Track, Int) -> Unit)? = null,
        onDownload: ((Track) -> Unit)? = null,
        canManageFiles: Boolean = false,
        onShowInFileManager: ((Track) -> Unit)? = null,
        onRemoveDownload: ((Track) -> Unit)? = null,
        onCopyShareLink: ((Track) -> Unit)? = null,
        onGroupSelected: ((Track) -> Unit)? = null,
        list: List<Track>? = null,
        onGroupTracksSelected: ((List<Track>) -> Unit)? = null,
        onEditMetadata: ((Track) -> Unit)? = null,
        onLinkSelected: ((String) -> Unit)? = null,
        onFavoriteToggle: ((Track) -> Unit)? = null,
        isFavorite: Boolean = false,
        onReportPlaysToggle: ((Track) -> Unit)? = null,
        reportsPlays: Boolean = false,
        onSkipToggle: ((Track) -> Unit)? = null,
        playsAgain: Boolean = false,
        rating: Int = 0,
    ): List<MenuItem> {
        val items = mutableListOf<MenuItem>()

        items += MenuItem.ToggleItem("Play") { onPlay() }
        if (onShuffle != null) items += MenuItem.ToggleItem("Shuffle") { onShuffle(track) }
        if (onInstantMix != null) items += MenuItem.ToggleItem("Start Instant Mix") { onInstantMix(track) }
        items += MenuItem.Divider
        if (onPlayNext != null) items += MenuItem.ToggleItem("Play Next") { onPlayNext(track) }
        if (onAddToQueue != null) items += MenuItem.ToggleItem("Add to Queue") { onAddToQueue(track) }
        items += MenuItem.Divider
        if (onAddToPlaylist != null) items += MenuItem.ToggleItem("Add to Playlist") { onAddToPlaylist(track) }
        if (onGetInfo != null) items += MenuItem.ToggleItem("Get Info") { onGetInfo(track) }
        if (onRemoveFromPlaylist != null) {
            items += MenuItem.ToggleItem("Remove from Playlist") { onRemoveFromPlaylist() }
        }
        items += MenuItem.Divider
        // Album and artist entries need both the callback and a non-null id on the track. A track
        // with no albumId gets no "Show Album" entry even when onShowAlbum is passed.
        if (onShowAlbum != null && track.albumId != null) {
            items += MenuItem.ToggleItem("Show Album") { onShowAlbum(track) }
        }
        if (onShowArtist != null && track.artistId != null) {
            items += MenuItem.ToggleItem("Show Artist") { onShowArtist(track) }
        }
        items += MenuItem.Divider
        if (onFavoriteToggle != null) {
            items += MenuItem.ToggleItem(if (isFavorite) "Unfavorite" else "Favorite") { onFavoriteToggle(track) }
        }
        if (onRate != null) {
            // The current rating goes to buildRatingItems, and the chosen value is paired with
            // this track before it reaches onRate.
            items += MenuItem.SubmenuItem("Rate", buildRatingItems(rating) { value -> onRate(track, value) })
        }
        // Download state is read once, at build time, by checking the track id against the store's
        // current set. Later changes to the store do not alter a list that was already built.
        val downloaded = track.id in ItemIdStore.current()
        items += MenuItem.Divider
        // If the track is not downloaded, only "Download" can appear. If it is downloaded, file
        // entries need canManageFiles and at least one of the two callbacks. For example, a
        // downloaded track with canManageFiles false gets no entry in this section.
        when {
            !downloaded -> if (onDownload != null) items += MenuItem.ToggleItem("Download") { onDownload(track) }
            canManageFiles && (onShowInFileManager != null || onRemoveDownload != null) -> {
                if (onShowInFileManager != null) {
                    items += MenuItem.ToggleItem("Show in File Manager") { onShowInFileManager(track) }
                }
                if (onRemoveDownload != null) {
                    // Removal sits in a submenu with a confirm entry and a Cancel entry that does
                    // nothing, so it takes a second click.
                    items += MenuItem.SubmenuItem(
                        label = "Remove Download",
                        subItems = listOf(
                            MenuItem.ToggleItem("Remove Download") { onRemoveDownload(track) },
                            MenuItem.ToggleItem("Cancel") {},
                        ),
                    )
                }
            }
            else -> {}
        }
        if (onEditMetadata != null) {
            items += MenuItem.ToggleItem("Edit Metadata") { onEditMetadata(track) }
        }
        if (onGroupSelected != null) {
            items += MenuItem.Divider
            // A group selection is used only when list holds more than one track and
            // onGroupTracksSelected is passed. A list of 3 gives "Select 3 Songs", which passes
            // the whole list. A list of 1, or no group callback, gives "Select", which calls
            // onGroupSelected with the track.
            val selection = if (list != null && list.size > 1) onGroupTracksSelected?.let { list } else null
            items += MenuItem.ToggleItem(label = Format.groupLabel(selection)) {
                if (selection != null && onGroupTracksSelected != null) onGroupTracksSelected(selection) else onGroupSelected(track)
            }
        }
        items += MenuItem.Divider
        if (onCopyShareLink != null) {
            items += MenuItem.ToggleItem("Copy Share Link") { onCopyShareLink(track) }
        }
        // Each external link entry is added only when its URL builder returns non-null.
        // ListenBrainz is given only the artist, with null as its first argument.
        if (onLinkSelected != null) {
            ExternalLinks.lastFmUrl(track.artist, track.title)?.let { url ->
                items += MenuItem.ToggleItem("Show on Last.fm") { onLinkSelected(url) }
            }
            ExternalLinks.listenBrainzUrl(null, track.artist)?.let { url ->
                items += MenuItem.ToggleItem("Show on ListenBrainz") { onLinkSelected(url) }
            }
            MusicBrainzLinks.urlFor(MusicBrainzLinks.RECORDING, track.musicBrainzId)?.let { url ->
                items += MenuItem.ToggleItem("Show on MusicBrainz") { onLinkSelected(url) }
            }
        }
        if (onReportPlaysToggle != null) {
            items += MenuItem.Divider
            // The label reflects the current reportsPlays value, and the callback is the same
            // either way.
            items += MenuItem.ToggleItem(
                if (reportsPlays) "Report Plays Again" else "Never Report Plays",
            ) { onReportPlaysToggle(track) }
        }
        if (onSkipToggle != null) {
            items += MenuItem.ToggleItem(
                if (playsAgain) "Play this song in the album again" else "Skip this song when the album plays",
            ) { onSkipToggle(track) }
        }

        return items
    }

}

/** Labels of the track menu. */
internal object Format {
    /** "Select" for a track alone; "Select N Songs" for the [tracks] of a multi-selection. */
    fun groupLabel(tracks: List<Track>?): String =
        if (tracks == null) "Select" else "Select ${tracks.size} Songs"
}
