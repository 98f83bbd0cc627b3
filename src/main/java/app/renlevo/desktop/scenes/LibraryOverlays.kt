/*
 * Shows the library menus' prompts over the window, each driven by one state flow: the track for
 * Get Info from libraryActions.infoTrack, the pending add from playlistRequest, the pending
 * duplicate question from duplicateAdd, and the server's playlists from the server session. A null
 * value draws nothing, and a non-null one draws its prompt. Every answer or dismissal goes back
 * through a method on the same libraryActions object. AddToPlaylistPrompt switches in place
 * between its list of playlists and a name prompt for a new one, and PlaylistChoice draws each row
 * of that list.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * The prompts the library's menus open, drawn over the whole window: a song's details (Get
 * Info), the choice of a playlist to add songs to, and the question about songs already in it.
 */
@Composable
fun LibraryOverlays(model: AppState) {
    val actions = model.libraryActions
    val info by actions.infoTrack.collectAsState()
    val request by actions.playlistRequest.collectAsState()
    val duplicate by actions.duplicateAdd.collectAsState()
    val playlists by model.serverSession.playlists.collectAsState()
    // The three prompts are independent. If several values are set at once, each is composed, in
    // this order.
    info?.let { track ->
        TrackInfoPanel(
            track = track,
            onDismiss = actions::dismissInfo,
            isDownloaded = model.downloads().isDownloaded(track.id),
            playCount = track.playCount,
        )
    }
    // Each callback captures pending.tracks, so choosing or creating a playlist passes the songs
    // the request was opened with. Only playlists whose readonly is not true are offered. False
    // and null both pass, so a playlist without the flag is listed.
    request?.let { pending ->
        AddToPlaylistPrompt(
            songCount = pending.tracks.size,
            playlists = playlists.filter { it.readonly != true },
            onChoose = { actions.chooseTarget(it, pending.tracks) },
            onCreate = { name -> actions.createPlaylist(name, pending.tracks) },
            onDismiss = actions::dismissPlaylistRequest,
        )
    }
    // The two add buttons differ only in the onlyNew flag they pass to resolveDuplicates. The
    // split is handed to the prompt as it is.
    duplicate?.let { pending ->
        DuplicateAddPrompt(
            playlistName = pending.playlist.name,
            split = pending.split,
            onAddOnlyNew = { actions.resolveDuplicates(onlyNew = true) },
            onAddAll = { actions.resolveDuplicates(onlyNew = false) },
            onDismiss = actions::dismissDuplicates,
        )
    }
}

/**
 * "Add to Playlist": the server's playlists to pick from, and "New Playlist…", which asks for a
 * name. The backdrop dismisses it.
 */
@Composable
fun AddToPlaylistPrompt(
    songCount: Int,
    playlists: List<Playlist>,
    onChoose: (Playlist) -> Unit,
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // naming is remembered for as long as this prompt stays composed. Nothing here sets it back to
    // false, so once New Playlist… is pressed the name prompt stays until the request itself goes
    // away.
    var naming by remember { mutableStateOf(false) }
    if (naming) {
        // The name prompt gets the same onDismiss as the list, so cancelling it dismisses the
        // whole request rather than returning to the playlists. The early return keeps the card
        // below from being drawn as well.
        NamePrompt(title = "New Playlist", confirmText = "Create", onSubmit = onCreate, onDismiss = onDismiss)
        return
    }
    val colors = AppTheme.colors
    // The half-transparent backdrop fills the window, and a press on it dismisses the prompt.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = .5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(380.dp)
                .shadow(24.dp, RoundedCornerShape(Shapes.large))
                .clip(RoundedCornerShape(Shapes.large))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(Shapes.large))
                // Swallows clicks on the card so they don't reach the dismissing backdrop.
                .onPress { }
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Text("Add to Playlist", style = Typography.titleStyle(), color = colors.textPrimary)
            // Only exactly one song is singular: 1 gives "1 song", while 0 and 3 give "0 songs"
            // and "3 songs".
            Text(
                if (songCount == 1) "1 song" else "$songCount songs",
                style = Typography.caption,
                color = colors.textSecondary,
            )
            // New Playlist… sits above the LazyColumn, outside it, so it stays in view however far
            // the list is scrolled.
            PlaylistChoice("New Playlist…", Icons.Filled.Add) { naming = true }
            // The list is capped at 360dp high and scrolls past that. Playlist ids as keys keep
            // each row tied to its playlist when the list changes.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                items(playlists, key = { it.id }) { playlist ->
                    PlaylistChoice(playlist.name, Icons.AutoMirrored.Filled.QueueMusic) { onChoose(playlist) }
                }
            }
            // With no writable playlist the list is empty and this note says why. New Playlist… is
            // still offered.
            if (playlists.isEmpty()) {
                Text("The server has no playlist you can change yet.", style = Typography.caption, color = colors.textTertiary)
            }
        }
    }
}

/**
 * One pressable row of the prompt: an icon, then the label cut to one line with an ellipsis. The
 * icon has no content description, so the label alone names the choice.
 */
@Composable
private fun PlaylistChoice(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.small))
            .onPress(onClick)
            .padding(horizontal = Spacing.small, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textSecondary)
        Text(label, style = Typography.body, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
