/*
 * Renders one album search result. A caller-supplied albumContent replaces the default entirely.
 * Otherwise it builds remembered handlers that run beforeAction first, then passes them with an
 * icon to libraryAlbumTile.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album

private class AlbumResultContent(
	private val albumContent: (@Composable (Album) -> Unit)?,
	private val album: Album,
	private val beforeAction: () -> Unit,
	private val onAlbumClick: (Album) -> Unit,
	private val onAlbumMore: (Album) -> Unit,
	private val albumIcon: (@Composable (String, Modifier) -> Unit)?,
	private val onSearchItem: (String) -> Unit
)
{
	@Composable
	internal operator fun invoke()
	{
		if(albumContent != null)
		{
			albumContent.invoke(album)
			// Returning here keeps the default tile from also being composed.
			return
		}
		// Keyed on the callbacks and album, so the lambda is rebuilt only when one of these
		// changes.
		val onClick = androidx.compose.runtime.remember(beforeAction, onAlbumClick, album) {
			{
				beforeAction()
				onAlbumClick(album)
			}
		}
		// Long-click and the more action both end in onAlbumMore.
		val onLongClick = androidx.compose.runtime.remember(beforeAction, onAlbumMore, album) {
			{
				beforeAction()
				onAlbumMore(album)
			}
		}
		val onMore = androidx.compose.runtime.remember(beforeAction, onAlbumMore, album) {
			{
				beforeAction()
				onAlbumMore(album)
			}
		}
		// Without an albumIcon, the default from OfflineSearchPlaceholders is used.
		val icon = albumIcon ?: OfflineSearchPlaceholders.defaultAlbumIcon()
		libraryAlbumTile(
			album = album,
			onClick = onClick,
			onLongClick = onLongClick,
			onMore = onMore,
			icon = icon,
			onSearchItem = onSearchItem
		)
	}
}
