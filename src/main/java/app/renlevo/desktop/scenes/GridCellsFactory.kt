package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.desktop.Spacing

/** The frame of one cell of a library grid. */
object GridCellsFactory {
    /** Draws [content] as a grid cell, padded by [Spacing.large] on every side from its neighbours. */
    @Composable
    fun withSpacing(content: @Composable () -> Unit) {
        Box(Modifier.padding(Spacing.large)) { content() }
    }
}
