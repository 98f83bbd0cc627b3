package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import java.io.File

/**
 * Asks before deleting a file or folder from the player. Confirming launches the delete
 * on the composition's coroutine scope.
 */
@Composable
private fun RockboxDeleteConfirm(
    file: File,
    name: String,
    isDirectory: Boolean,
    library: MusicLibrary,
    sink: RockboxPlaylistSink,
    onDeleted: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, which also cancels a delete
    // still running.
    val scope = rememberCoroutineScope()
    val title = "Delete \"$name\" from this player?"
    val message = if (isDirectory) {
        "This removes the whole folder and every track in it from the device. It cannot be undone. Your library on the server is not touched."
    } else {
        "This removes the file from the device. It cannot be undone. Your library on the server is not touched."
    }
    // The confirm lambda is remembered so recompositions reuse it, and keyed on every value it
    // captures so a changed file, sink or callback never runs a stale delete.
    ConfirmDialog(
        title,
        message,
        "Delete",
        remember(scope, isDirectory, file, sink, library, onDeleted) {
            { launchFileOperation(scope, onDeleted, sink, library, isDirectory, file) }
        },
        onDismiss,
    )
}
