/*
 * Function object that forwards each chosen album sort to the albums library's setSort.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AlbumSort

internal class AlbumSortFunctionRef(
  private val appState: AppState,
) : (AlbumSort) -> Unit {
  override fun invoke(sort: AlbumSort) {
    appState.albumsLibrary.setSort(sort)
  }
}
