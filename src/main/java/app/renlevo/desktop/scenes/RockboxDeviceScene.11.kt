/*
 * Lists the music on a mounted Rockbox device as albums, lets the user open one album's tracks,
 * and removes a track only after a confirmation row. RockboxDeviceScene owns all state: the
 * selected album, the pending delete and a counter that forces the album list to be read again.
 * RockboxAlbumDrill draws the list or the track view and only reports selection, back and delete
 * requests upward. RockboxDeleteConfirm runs the removal in a coroutine and then calls back, so
 * the scene clears the pending delete and bumps the counter. While no album list is available, a
 * spinner with a waiting message is shown instead.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.TextNormalizer
import app.renlevo.desktop.AppTheme

import java.io.File
import kotlinx.coroutines.launch

/**
 * Rockbox device tab.
 */
@Composable
fun RockboxDeviceScene(
    activeMount: File,
    onBack: () -> Unit,
    client: SubsonicClient?,
    library: MusicLibrary?,
    sink: String,
    fixerState: String,
    fixerLog: List<String>,
    pendingCap: String,
    onPickCap: (Int, Int) -> Unit,
    onRemapPending: () -> Unit,
    settings: DesktopSettings,
    onPlaylistCap: (Int) -> Unit,
    onClearPlaylistCap: () -> Unit,
    sendOptions: RockboxSendState,
    onRescanLibrary: () -> Unit = {},
) {
    val colors = AppTheme.colors
    // Every piece of state here is remembered with activeMount as its key, so switching to another
    // mount resets the selection, the pending delete, the counter and the header text to their
    // starting values.
    var selection by remember(activeMount) { mutableStateOf<RockboxAlbumItem?>(null) }
    var pendingExport by remember(activeMount) { mutableStateOf<Triple<File, String, Boolean>?>(null) }
    // The counter only ever grows; its sole use is as a key for the albums remember below, so each
    // increment makes library.albums() run again.
    var counter by remember(activeMount) { mutableStateOf(0) }
    var title by remember(activeMount) { mutableStateOf<String?>(null) }
    var subtitle by remember(activeMount) { mutableStateOf<String?>(null) }
    // The album list is read again after every confirmed delete.
    val albums = remember(library, counter) { library?.albums() }

    Column(modifier = Modifier.fillMaxSize()) {
        // The header appears only while title or subtitle is non-null, and a press anywhere on it
        // sets both back to null, which hides it on the next recomposition.
        if (title != null || subtitle != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .onPress {
                        subtitle = null
                        title = null
                    }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                title?.let { Text(it, style = Typography.bodyStrong(), color = colors.textPrimary) }
                subtitle?.let { Text(it, style = Typography.label, color = colors.textSecondary) }
            }
        }
        // albums is null when library is null or albums() returns null; the spinner stays until a
        // later recomposition supplies a list.
        if (albums == null) {
            renderLoadingContent(colors)
        } else {
            // The drill holds no state of its own: onSelect and onBack write the scene's
            // selection, and onDelete only records the file, its display text and the folder flag
            // as the pending delete.
            RockboxAlbumDrill(
                albums = albums,
                selection = selection,
                onSelect = { item -> selection = item },
                onBack = { selection = null },
                onDelete = { file, display, isFolder ->
                    pendingExport = Triple(file, display, isFolder)
                },
            )
        }
    }

    // Copying the delegated state into a local value lets Kotlin smart-cast it to non-null for the
    // property reads below.
    val pending = pendingExport
    // The confirmation shows only while a delete is pending; onDeleted clears it and increments
    // counter so the album list is reread, whereas onDismiss only clears it and leaves the list as
    // it was.
    if (pending != null) {
        RockboxDeleteConfirm(
            file = pending.first,
            display = pending.second,
            isFolder = pending.third,
            activeMount = activeMount,
            library = library,
            onDeleted = {
                pendingExport = null
                counter++
            },
            onDismiss = { pendingExport = null },
        )
    }
}

/** Confirmation for deleting a file or folder from the device. */
@Composable
private fun RockboxDeleteConfirm(
    file: File,
    display: String,
    isFolder: Boolean,
    activeMount: File,
    library: MusicLibrary?,
    onDeleted: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text(display, style = Typography.bodyStrong(), color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium)) {
            Text("Delete", style = Typography.label, color = colors.danger(), modifier = Modifier.onPress {
                // The coroutine belongs to this composable's scope, and onDeleted runs only after
                // deleteFile returns. If library is null, the call is skipped but onDeleted still
                // clears the pending delete and triggers a reread. If deleteFile throws, onDeleted
                // is never reached and the row stays.
                scope.launch {
                    library?.deleteFile(activeMount, file, isFolder)
                    onDeleted()
                }
            })
            Text("Cancel", style = Typography.label, color = colors.textSecondary, modifier = Modifier.onPress(onDismiss))
        }
    }
}

/** Album list of the device, or the tracks of the selected album. */
@Composable
private fun RockboxAlbumDrill(
    albums: List<RockboxAlbumItem>,
    selection: RockboxAlbumItem?,
    onSelect: (RockboxAlbumItem) -> Unit,
    onBack: () -> Unit,
    onDelete: (File, String, Boolean) -> Unit,
    onTrackClick: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors

    // Without a selection, this shows either the empty message or the album list and then returns,
    // so the track view below is never drawn in the same pass.
    if (selection == null) {
        if (albums.isEmpty()) {
            val body = Typography.label
            Text(
                "No music files found on the device.",
                style = body,
                color = colors.textMuted,
                modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            )
        } else {
            LazyColumn(
                modifier = modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                val b = Typography.heading
                val body = Typography.label

                items(albums) { album ->
                    Row(
                        modifier = Modifier.fillMaxWidth(1f)
                            .padding(horizontal = 0.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the album label reacts to a press; its weight with fill = true
                        // takes all the width the file-count chip leaves, pushing the chip to the
                        // row's end.
                        Text(album.label, modifier = Modifier.weight(1f, true).onPress {
                            onSelect(album)
                        }, style = b)
                        Box(modifier = Modifier.clip(RoundedCornerShape(Shapes.medium)).background(colors.chipBackground())) {
                            Text("${album.fileCount} files", style = body, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                        }
                    }
                }

            }
        }
        return
    }

    // Back row + album header.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .onPress(onBack)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        val b = Typography.label
        Text("← Folder", style = b, color = colors.textSecondary)
        val h2 = Typography.label
        Text(selection.label, style = h2, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val fixed = Typography.label
            Text(
                "${selection.fileCount} music files in this folder",
                style = fixed,
                color = colors.textSecondary,
            )
        }
    }

    // The selected album's audioFiles become the rows of the track view; an empty list shows "No
    // tracks." and returns before any list is built.
    val clip = selection.audioFiles

    if (clip.isEmpty()) {
        val body = Typography.body
        Text("No tracks.", style = body, color = colors.textMuted)
        return
    }

    // Single tracks are never deleted as folders.
    val onDeleteTrack: (File, String) -> Unit = { file, display -> onDelete(file, display, false) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
    ) {
        // Rows are built by index because the index feeds both the shown number and onTrackClick.
        // For example, the first file has index 0, is labelled "1" and reports 0 when clicked.
        items(clip.size) { index ->
            val file = clip[index]
            // The normalized name is used both as the row title and as the text shown in the
            // confirmation row.
            val display = TextNormalizer.displayName(file.name)
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val heading = Typography.label
                Text(
                    String.format("%d", index + 1),
                    modifier = Modifier.size(22.dp),
                    style = heading,
                    color = colors.textMuted,
                )
                val sub = Typography.bodyStrong()
                // A press handler is attached only when onTrackClick is given; RockboxDeviceScene
                // passes none, so in that scene track titles do not react to presses.
                Text(
                    display,
                    modifier = Modifier.weight(1f).let { base ->
                        onTrackClick?.let { click -> base.onPress { click(index) } } ?: base
                    },
                    style = sub,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val body = Typography.label
                // Pressing Delete only sends the file up as a pending delete; nothing leaves the
                // device until Delete is pressed again in the confirmation row.
                Text("Delete", style = body, color = colors.danger(), modifier = Modifier.clip(RoundedCornerShape(Shapes.small)).onPress {
                    onDeleteTrack(file, display)
                }.padding(horizontal = Spacing.medium, vertical = 2.dp))
            }
        }
    }
}

/** Shown while the device files are loading. */
@Composable
private fun renderLoadingContent(colors: ThemeColors) {
    // Spinner, spacer and message are centered horizontally within this column, which sets no size
    // of its own.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = colors.accent)
        Box(Modifier.size(Spacing.medium))
        val fixed = Typography.body
        Text(
            "Loading RockBox files… please wait",
            style = fixed,
            color = colors.textSecondary,
        )
    }
}
