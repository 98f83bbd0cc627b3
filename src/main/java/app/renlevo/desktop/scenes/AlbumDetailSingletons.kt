/*
 * Holds prebuilt composable lambdas as fields of one object, so each is created once and the same
 * instance reaches every slot or lazy list item. The two-argument slots take a nullable string and
 * a modifier, while the item lambdas need a LazyItemScope receiver. No field keeps state, so they
 * can be used in any order.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens

/**
 * Small @Composable singletons used by AlbumDetailScene.kt.
 *
 * These are icon slots, the "More" button and lazy list item renderers.
 */
internal object AlbumDetailSingletons {

    /**
     * Takes the same string and modifier as the other slots but reads neither and emits nothing.
     */
    val emptyModifierSlot: @Composable (String?, Modifier) -> Unit = { s, m ->
    }

    /**
     * Forwards only the modifier; the string argument is not read.
     */
    val musicNoteIconSlot: @Composable (String?, Modifier) -> Unit = { s, m ->
        libraryArtworkFallback(icon = Icons.Filled.MusicNote, modifier = m)
    }

    val moreHorizButton: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // An 18 dp icon centred in the 28 dp box leaves 5 dp of space on each side.
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = "More",
                modifier = Modifier.size(18.dp),
                tint = AppTheme.colors.iconTint,
            )
        }
    }

    val emptyLazyItem: @Composable LazyItemScope.() -> Unit = {
        LoadingIndicator()
    }

    val albumNotFoundMessage: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Album not found",
            message = "The server has no album with that id.",
        )
    }

    val heightSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.height(Dimens.spacerHeight()))
    }

    /**
     * Builds the same box as heightSpacerItem, with the height read from Dimens each time it
     * composes.
     */
    val heightSpacerItemAlt: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.height(Dimens.spacerHeight()))
    }

}
