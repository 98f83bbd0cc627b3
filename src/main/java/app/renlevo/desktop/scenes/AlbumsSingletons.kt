/*
 * Holds prebuilt composable lambdas for a lazy grid and a row as object fields, so each lambda is
 * created once and is the same instance every time it is passed; none of them holds state.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Small @Composable singletons used by AlbumsScene.kt.
 *
 * These are an icon slot, lazy grid item renderers and an empty row slot.
 */
internal object AlbumsSingletons {

    /**
     * Forwards only the modifier; the nullable string is not read.
     */
    val musicNoteIconSlot: @Composable (String?, Modifier) -> Unit = { s, m ->
        libraryArtworkFallback(icon = Icons.Filled.MusicNote, modifier = m)
    }

    val loadingIndicatorItem: @Composable LazyGridItemScope.() -> Unit = {
        LoadingIndicator()
    }

    val emptyListMessage: @Composable LazyGridItemScope.() -> Unit = {
        EmptyState(
            title = "Nothing here yet",
            message = "The server returned no albums for this list.",
        )
    }

    /**
     * Has the same body as loadingIndicatorItem but is kept as a separate field.
     */
    val loadingIndicatorItemAlt: @Composable LazyGridItemScope.() -> Unit = {
        LoadingIndicator()
    }

    /**
     * Emits nothing in the row scope, for callers that need a row slot with no content.
     */
    val emptyRowSlot: @Composable RowScope.() -> Unit = {
    }

}
