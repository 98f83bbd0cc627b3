/*
 * Forwards a chosen artist album sort order to the app state.
 */
package app.renlevo.desktop

class ArtistAlbumSortRef(private val receiver: AppState) {
    fun applyArtistAlbumSort(order: app.renlevo.android.model.ArtistAlbumSort) {
        receiver.setArtistAlbumSort(order)
    }
}
