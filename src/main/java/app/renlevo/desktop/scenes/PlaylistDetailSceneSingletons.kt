/*
 * Provides two reusable composable lambdas for a playlist view: an artwork fallback that uses the
 * playlist-play icon, and a lazy-list item that shows an empty-state message for a playlist with
 * no songs.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object PlaylistDetailSceneSingletons {
    /**
     * The label argument is unused; only the modifier reaches libraryArtworkFallback.
     */
    val lambdaPlaylistIcon: @Composable (String?, Modifier) -> Unit = { label, modifier ->
        libraryArtworkFallback(icon = Icons.Filled.PlaylistPlay, modifier = modifier)
    }

    val lambdaPlaylistEmpty: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            icon = Icons.Filled.PlaylistPlay,
            title = "No songs yet",
            message = "Add songs from an album, an artist or a search to fill this up.",
            actionLabel = null,
        ) {}
    }
}
