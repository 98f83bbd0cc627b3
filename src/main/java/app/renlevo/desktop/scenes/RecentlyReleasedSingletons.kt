package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Draws the music-note icon with the given modifier; the string argument is ignored.
 */
internal val musicNoteFallback: @Composable (String, Modifier) -> Unit = { _, modifier ->
    libraryArtworkFallback(Icons.Filled.MusicNote, modifier)
}

/**
 * List item shown while browsing is limited to downloaded music.
 */
internal val downloadedOnlyNoticeItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Showing downloaded music only", "Turn off downloaded-only browsing to see singles.")
}

/**
 * List item shown when there are no recent singles.
 */
internal val noRecentSinglesItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("No recent singles", "Releases with one or two tracks show up here, newest first.")
}
