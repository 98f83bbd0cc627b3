/*
 * Holds ready-made composable lambdas for the search scene as values of one internal object, so a
 * caller can pass them in as UI slots. Four of them are empty states, each built by calling
 * EmptyState with an icon, a title, an optional message and one of the file's private dp sizes;
 * two of those speak of Offline Mode and downloads. The section headers and the downloads notice
 * are LazyGridItemScope extensions, so they can only run as lazy grid items. The artwork values
 * take a String and a Modifier and hand the modifier to libraryArtworkFallback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Spacing

/** Icon sizes of the search states. */
private val layoutGap = 48.dp
/**
 * Same 48.dp as layoutGap; searchDownloadsEmptyState takes its icon size from here.
 */
private val layoutIconSize = 48.dp
/**
 * 40.dp, passed as the icon size to both states that report no matches, against 48.dp for the
 * other two empty states.
 */
private val layoutStateHeight = 40.dp

internal object SearchSceneComposables {
    /**
     * Library prompt, with its icon size taken from layoutGap (48.dp).
     */
    val searchLibraryEmptyState = @Composable {
        EmptyState(
            icon = Icons.Filled.Search,
            title = "Search your library",
            message = "Find artists, albums, songs, and playlists.",
            iconSize = layoutGap,
        )
    }
    /**
     * The only empty state here built with a null message, so it gets an icon and a title alone.
     */
    val noResultsEmptyState = @Composable {
        EmptyState(
            icon = Icons.Filled.SearchOff,
            title = "No results",
            message = null,
            iconSize = layoutStateHeight,
        )
    }
    /**
     * Reads AppTheme.colors once per composition: iconTint tints the 14.dp icon and textSecondary
     * colours the text, spaced 6.dp apart and padded above by Spacing.mediumSpacing.
     */
    val searchDownloadsRow: @Composable LazyGridItemScope.() -> Unit = {
        val colors = AppTheme.colors
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Spacing.mediumSpacing),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // No content description, because the text after it says the same thing.
            Icon(
                imageVector = Icons.Filled.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.iconTint,
            )
            Text(
                text = "Searching downloads only",
                color = colors.textSecondary,
                style = AppTypography.bodySmall,
            )
        }
    }
    /**
     * Offline counterpart of searchLibraryEmptyState, with its icon size from layoutIconSize.
     */
    val searchDownloadsEmptyState = @Composable {
        EmptyState(
            icon = Icons.Filled.Search,
            title = "Search your downloads",
            message = "Offline Mode is on, so search covers downloaded songs only.",
            iconSize = layoutIconSize,
        )
    }
    /**
     * Offline counterpart of noResultsEmptyState; its message points the user to turning off
     * Offline Mode.
     */
    val noDownloadedMatchesState = @Composable {
        EmptyState(
            icon = Icons.Filled.SearchOff,
            title = "No downloaded matches",
            message = "Turn off Offline Mode to search your full library.",
            iconSize = layoutStateHeight,
        )
    }
    /**
     * Grid item that renders a "Songs" header through SceneSectionHeader.
     */
    val songsHeader: @Composable LazyGridItemScope.() -> Unit = {
        SceneSectionHeader("Songs")
    }
    /**
     * The caller's modifier goes straight to libraryArtworkFallback, so size and shape come from
     * the call site.
     */
    val musicNoteIcon = @Composable { label: String, modifier: Modifier ->
        libraryArtworkFallback(icon = Icons.Filled.MusicNote, modifier = modifier)
    }
    /**
     * Same as musicNoteIcon, but with the album icon.
     */
    val albumIcon = @Composable { label: String, modifier: Modifier ->
        libraryArtworkFallback(icon = Icons.Filled.Album, modifier = modifier)
    }
    /**
     * Grid item that renders a "Found in lyrics" header through SceneSectionHeader.
     */
    val foundInLyricsLabel: @Composable LazyGridItemScope.() -> Unit = {
        SceneSectionHeader("Found in lyrics")
    }
    /**
     * Same call as musicNoteIcon; only the caller's modifier sets its smaller size.
     */
    val musicNoteIconSmall = @Composable { label: String, modifier: Modifier ->
        libraryArtworkFallback(
            icon = Icons.Filled.MusicNote,
            modifier = modifier,
        )
    }
}
