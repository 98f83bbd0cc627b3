/*
 * Renders a directory browser in Compose. The scene stacks a breadcrumb header over exactly one
 * body, chosen in order from loading, error, empty message or a lazy list of folders followed by
 * tracks, and overlays a scroll container bound to the same list state. Folder rows send the
 * tapped folder to the navigation callback. Track rows hand both a focus callback and a
 * play-by-index callback to onClickAndDoubleClick. The track highlight is held in the scene and
 * cleared when the breadcrumb changes, and the empty-state text and the folder icons both depend
 * on the SectionKind of the level being shown.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.folderThumbnail
import app.renlevo.desktop.onClickAndDoubleClick
import app.renlevo.desktop.onPress

/**
 * Directory browser: a breadcrumb header over the folders and tracks of the
 * current level. [coverArt] draws a folder's cover art in its thumbnail when
 * the folder has one.
 */
@Composable
internal fun DirectoriesScene(
    breadcrumb: List<DirectoryCrumb>,
    folders: List<DirectoryFolder>,
    tracks: List<DirectoryTrack>,
    loadingLevel: SectionKind,
    loading: Boolean,
    error: String?,
    onNavigateDirectory: (DirectoryFolder) -> Unit,
    onBreadcrumbBack: () -> Unit,
    onBreadcrumbTap: (Int) -> Unit,
    onRetry: () -> Unit,
    onPlayTrack: (Int) -> Unit,
    modifier: Modifier = Modifier,
    coverArt: @Composable (coverArtId: String, modifier: Modifier) -> Unit = { _, _ -> },
) {
    val theme = AppTheme.colors
    // The LazyColumn and ScrollableContainer share this state so the overlay follows the list.
    // Unlike focusedIndex it has no breadcrumb key, so the scroll offset carries over between
    // levels while this scene stays in composition.
    val listState = rememberLazyListState()
    // Index of the highlighted track; -1 while none is selected.
    var focusedIndex by remember(breadcrumb) { mutableIntStateOf(-1) }

    // The Column is composed first and ScrollableContainer last, so the container is drawn over
    // the list content.
    Box(modifier = modifier.fillMaxSize().background(theme.background), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            Breadcrumb(
                crumbs = breadcrumb,
                onBreadcrumbBack = onBreadcrumbBack,
                onBreadcrumbTap = onBreadcrumbTap,
                modifier = Modifier.padding(
                    start = Spacing.pagePadding, end = Spacing.pagePadding,
                    top = Spacing.pagePadding, bottom = Spacing.bottomPadding,
                ),
            )

            // Branches are tested top to bottom, so loading hides any error and an error hides the
            // empty message. The list only appears when none of these apply.
            when {
                loading -> LoadingIndicator()
                error != null -> DirectoriesMessage(
                    title = "Could not load this folder",
                    subtitle = error,
                    action = "Retry",
                    onAction = onRetry,
                )
                folders.isEmpty() && tracks.isEmpty() -> {
                    // The empty text depends on the level being loaded. For example, MUSIC_FOLDER
                    // gives the title "Nothing here" with "No artists in this folder.". This when
                    // has no else branch, so a new SectionKind value must be handled here and in
                    // iconForKind.
                    val (t, s) = when (loadingLevel) {
                        SectionKind.ROOT -> "No music folders" to
                            "Your server hasn't exposed any music folders via the Subsonic API."
                        SectionKind.MUSIC_FOLDER -> "Nothing here" to "No artists in this folder."
                        // The blank subtitle is dropped by DirectoriesMessage's isNullOrBlank
                        // check, so an empty directory shows only its title.
                        SectionKind.DIRECTORY -> "Empty folder" to ""
                    }
                    DirectoriesMessage(title = t, subtitle = s)
                }
                else -> {
                    // Folders and tracks share one list, with all folders first and then all
                    // tracks, spaced 4dp apart.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = Spacing.pagePadding, end = Spacing.pagePadding,
                            bottom = Spacing.sectionBottom,
                        ),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The "folder-" and "track-" prefixes keep a folder and a track with the
                        // same id from clashing. Ids must still be unique within each list,
                        // because LazyColumn rejects duplicate keys.
                        items(folders.size, key = { "folder-${folders[it].id}" }) { i ->
                            val folder = folders[i]
                            // The icon comes from the current level, not from the folder. At ROOT
                            // every folder without cover art shows the Storage icon.
                            FolderRow(
                                name = folder.name,
                                icon = iconForKind(loadingLevel),
                                coverArtId = folder.coverArtId,
                                coverArt = coverArt,
                                onClick = { onNavigateDirectory(folder) },
                            )
                        }
                        // i counts only tracks, not folders. With 3 folders and 2 tracks, the
                        // first track is list item 3 but calls onPlayTrack(0) and matches
                        // focusedIndex 0.
                        items(tracks.size, key = { "track-${tracks[it].id}" }) { i ->
                            SongRow(
                                track = tracks[i],
                                onClick = { onPlayTrack(i) },
                                focused = i == focusedIndex,
                                onFocus = { focusedIndex = i },
                            )
                        }
                    }
                }
            }
        }

        // ScrollableContainer is composed in every body state, including loading and error, when
        // no LazyColumn is using listState.
        ScrollableContainer(listState)
    }
}

/**
 * The "Directories" title always shows. The crumb trail and the Back button appear only when there
 * is more than one crumb, so a single-crumb root has no way back. Every crumb except the last can
 * be pressed and reports its index.
 */
@Composable
private fun Breadcrumb(
    crumbs: List<DirectoryCrumb>,
    onBreadcrumbBack: () -> Unit,
    onBreadcrumbTap: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = AppTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.s),
    ) {
        Text(text = "Directories", color = theme.textPrimary, style = Typography.headline())
        if (crumbs.size > 1) {
            Text(text = "·", color = theme.textTertiary, style = Typography.body)
            // With crumbs [A, B, C], A and B use the secondary color, call onBreadcrumbTap(0) and
            // onBreadcrumbTap(1), and are each followed by a chevron. C is shown in the primary
            // color with no press handler and no chevron.
            crumbs.forEachIndexed { idx, level ->
                val isTail = idx == crumbs.lastIndex
                val wt = if (isTail) theme.textPrimary else theme.textSecondary
                if (isTail) {
                    Text(text = level.name, color = wt, style = Typography.body, maxLines = 1)
                } else {
                    Text(
                        text = level.name,
                        modifier = Modifier.onPress { onBreadcrumbTap(idx) },
                        color = wt, style = Typography.body, maxLines = 1,
                    )
                    Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null,
                        modifier = Modifier.size(12.dp), tint = theme.textTertiary)
                }
            }
            // The weighted spacer takes up the leftover width, which pushes the Back button to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            // The clip comes before background and onPress, so both the fill and the press area
            // follow the rounded shape. The padding comes after them, so it sits inside the
            // pressable area.
            Row(
                modifier = Modifier.clip(RoundedCornerShape(AppShapes.cornerSmall)).background(theme.buttonBackground)
                    .onPress(onBreadcrumbBack)
                    .padding(horizontal = Spacing.s, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Icon(imageVector = Icons.Filled.ChevronLeft, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = theme.buttonContent)
                Text(text = "Back", color = theme.buttonContent, style = Typography.labelLarge)
            }
        }
    }
}

/**
 * The whole row is one press target that calls onClick. It shows a 44dp thumbnail, the name on a
 * single line, and a trailing chevron.
 */
@Composable
private fun FolderRow(
    name: String, icon: ImageVector, coverArtId: String?,
    coverArt: @Composable (String, Modifier) -> Unit, onClick: () -> Unit,
) {
    val theme = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.cornerMedium())).background(theme.surface)
            .onPress(onClick).padding(horizontal = Spacing.innerSpacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.innerSpacing),
    ) {
        // folderThumbnail is applied after the fixed 44dp size and before the rounded clip and the
        // surface fill.
        Box(
            modifier = Modifier.size(44.dp).folderThumbnail().clip(RoundedCornerShape(AppShapes.cornerSmall))
                .background(theme.surface),
            contentAlignment = Alignment.Center,
        ) {
            // Cover art when the folder has one, otherwise the icon of the current level.
            if (coverArtId != null) {
                coverArt(coverArtId, Modifier.fillMaxSize())
            } else {
                Icon(imageVector = icon, contentDescription = null,
                    modifier = Modifier.size(20.dp), tint = theme.iconTint)
            }
        }
        // The weight gives the name all the width left between the thumbnail and the chevron, and
        // maxLines limits it to one line.
        Text(text = name, modifier = Modifier.weight(1f), color = theme.textPrimary,
            style = Typography.rowTitle, maxLines = 1)
        Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null,
            modifier = Modifier.size(14.dp), tint = theme.textTertiary)
    }
}

/**
 * The backgrounds are layered: the surface is drawn first, then surfaceSelected on top when
 * focused. When not focused the top layer is transparent, so the plain surface shows through.
 */
@Composable
private fun SongRow(
    track: DirectoryTrack, onClick: () -> Unit,
    focused: Boolean = false, onFocus: () -> Unit = {},
) {
    val theme = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth().clip(RoundedCornerShape(AppShapes.cornerMedium())).background(theme.surface)
            .background(if (focused) AppTheme.colors.surfaceSelected else Color.Transparent)
            .onClickAndDoubleClick(onFocus, onClick)
            .padding(horizontal = Spacing.innerSpacing, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.innerSpacing),
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(AppShapes.cornerSmall)).background(theme.surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = Icons.Filled.MusicNote, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = theme.textTertiary)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = track.title, color = theme.textPrimary, style = Typography.bodyMedium, maxLines = 1)
            // The artist line is left out when the artist is null or blank, so the title alone
            // fills the column.
            track.artist?.takeIf { !it.isBlank() }?.let { artist ->
                Text(text = artist, color = theme.textSecondary, style = Typography.bodySmall, maxLines = 1)
            }
        }
        // The duration text is left out when duration is null. Otherwise
        // TrackFormatter.formatClock formats it in a monospace font.
        track.duration?.let { duration ->
            Text(text = TrackFormatter.formatClock(duration), color = theme.textTertiary,
                style = Typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        }
    }
}

/**
 * Draws a centered message at most 400dp wide with a folder icon, the title, and a subtitle only
 * when it is not null or blank. The action button needs both a label and a callback; empty-state
 * calls pass neither, so they show no button.
 */
@Composable
private fun DirectoriesMessage(title: String, subtitle: String?, action: String? = null, onAction: (() -> Unit)? = null) {
    val theme = AppTheme.colors
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 400.dp).padding(Spacing.innerSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.s),
        ) {
            Icon(imageVector = Icons.Filled.Folder, contentDescription = null,
                modifier = Modifier.size(40.dp), tint = theme.textTertiary)
            Text(text = title, color = theme.textPrimary, style = Typography.emptyTitle, textAlign = TextAlign.Center)
            if (!subtitle.isNullOrBlank()) Text(text = subtitle, color = theme.textSecondary,
                style = Typography.body, textAlign = TextAlign.Center)
            if (action != null && onAction != null) {
                Spacer(Modifier.size(Spacing.xs))
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(AppShapes.cornerMedium())).background(theme.buttonBackground)
                        .onPress(onAction)
                        .padding(horizontal = Spacing.innerSpacing, vertical = 8.dp),
                ) { Text(text = action, color = theme.buttonContent, style = Typography.labelLarge) }
            }
        }
    }
}

/**
 * Maps the current level to the folder icon shown when a folder has no cover art. The when is
 * exhaustive with no else branch.
 */
private fun iconForKind(kind: SectionKind): ImageVector = when (kind) {
    SectionKind.ROOT -> Icons.Filled.Storage
    SectionKind.MUSIC_FOLDER -> Icons.Filled.Mic
    SectionKind.DIRECTORY -> Icons.Filled.Folder
}
