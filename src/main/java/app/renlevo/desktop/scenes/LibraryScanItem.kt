package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Layers
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.data.LibraryStats

/**
 * Enrichment categories, each with a title, its completion fraction read from the
 * library stats, and an icon.
 */
internal enum class LibraryScanItem(
    val title: String,
    /** Completion fraction of this category in the given stats. */
    val fraction: (LibraryStats) -> Double,
    val icon: ImageVector,
) {
    /**
     * Each fraction reads its matching LibraryStats field at call time, so one entry works with
     * any stats value.
     */
    ARTIST_IMAGES("Artist images", { it.artistFraction }, Icons.Filled.AccountBox),
    LYRICS("Lyrics", { it.lyricsFraction }, Icons.Filled.FormatQuote),
    ALBUM_COVERS("Album covers", { it.albumFraction }, Icons.Filled.Layers),
    ;

    /**
     * Matching is case-sensitive against the entry name, so "LYRICS" matches but "lyrics" falls
     * back.
     */
    companion object {
        // Unknown names fall back to ARTIST_IMAGES.
        fun fromName(name: String): LibraryScanItem =
            entries.find { it.name == name } ?: ARTIST_IMAGES
    }
}
