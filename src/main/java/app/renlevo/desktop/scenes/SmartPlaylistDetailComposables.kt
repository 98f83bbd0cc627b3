/*
 * Holds two composable slots for the smart playlist detail scene: a music-note artwork fallback
 * that passes the caller's modifier to libraryArtworkFallback, and a LazyItemScope item that calls
 * showTruncationNotice.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object SmartPlaylistDetailComposables {
    val smartPlaylistMusicNoteIcon = @Composable { label: String, modifier: Modifier ->
        libraryArtworkFallback(icon = Icons.Filled.MusicNote, modifier = modifier)
    }
    /**
     * A LazyItemScope extension, so it can only be emitted as an item of a lazy list.
     */
    val smartPlaylistPlaceholderItem: @Composable LazyItemScope.() -> Unit = {
        showTruncationNotice()
    }
}
