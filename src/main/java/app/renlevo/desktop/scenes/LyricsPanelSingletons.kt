/*
 * Pads a lazy lyrics list with a leading Spacer item and a trailing Spacer item, each sized from a
 * LyricsPanel value. Both lambdas live in object fields, so each is created only once.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda singletons for [LyricsPanel] composable bodies. */
object LyricsPanelSingletons {
    val lambdaLyricsTop: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(LyricsPanel.minHeightValue()))
    }

    val lambdaLyricsBottom: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(LyricsPanel.maxWidthValue()))
    }
}
