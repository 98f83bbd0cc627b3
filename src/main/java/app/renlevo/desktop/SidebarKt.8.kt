package app.renlevo.desktop

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.awt.datatransfer.DataFlavor

@Composable
private fun RockboxConnectRow(onClick: () -> Unit) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(AppShapes.medium))
            .onPress(onClick)
            .padding(horizontal = Dimens.sidebarHorizontalPadding(), vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Storage,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.iconTint
        )
        Text(
            text = "Connect RockBox",
            color = colors.textColor(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Typography.rowLabel()
        )
    }
}

fun Modifier.prefixDropTarget(
    prefix: String,
    onActive: (Boolean) -> Unit,
    onLines: (List<String>) -> Unit,
): Modifier = dragAndDropTarget(
    shouldStartDragAndDrop = { event -> acceptPrefixDrop(prefix, event) },
    target = object : DragAndDropTarget {
        override fun onEntered(event: DragAndDropEvent) {
            AppLog.info("enter prefix=$prefix")
            SessionRegistry.register(
                this,
                { text -> handleDroppedText(text, prefix, onLines) },
                { onActive(false) },
            )
            onActive(true)
        }
        // Exit and end both unregister and clear the highlight, so whichever comes last leaves the
        // same state.
        override fun onExited(event: DragAndDropEvent) {
            SessionRegistry.unregister(this)
            onActive(false)
        }
        override fun onEnded(event: DragAndDropEvent) {
            SessionRegistry.unregister(this)
            onActive(false)
        }
        override fun onDrop(event: DragAndDropEvent): Boolean {
            // The highlight is cleared before anything else, so it goes off even when reading or
            // handling fails.
            onActive(false)
            val text = readDropText(event)
            AppLog.info("drop prefix=$prefix text=${AppLog.describe(text)}")
            // tryActivate is only reached when text was read, and the drop counts only if both
            // checks pass.
            if (text == null || !SessionRegistry.tryActivate()) return false
            return handleDroppedText(text, prefix, onLines)
        }
    }
)

fun handleDroppedText(
    text: String,
    prefix: String,
    onLines: (List<String>) -> Unit,
): Boolean {
    // Lines are kept only if they carry the prefix, then lose it, and remainders left empty are
    // dropped. For prefix "nb.track:", the text "nb.track:42\nfoo\nnb.track:" gives ["42"].
    val lines = text.lineSequence()
        .map(String::trimText)
        .filter { startsWithPrefix(prefix, it) }
        .map { removePrefixText(prefix, it) }
        .filter(String::isNotEmpty)
        .toList()
    // Returns false instead of calling onLines with an empty list, so the drop is reported as not
    // accepted.
    if (lines.isEmpty()) return false
    onLines(lines)
    return true
}

fun Modifier.rockboxDropTarget(
    onActive: (Boolean) -> Unit,
    onAlbum: (String) -> Unit,
    onArtist: (String) -> Unit,
    onPlaylist: (String) -> Unit,
    onTracks: (List<String>) -> Unit,
): Modifier = dragAndDropTarget(
    shouldStartDragAndDrop = ::acceptRockboxDrop,
    target = object : DragAndDropTarget {
        override fun onEntered(event: DragAndDropEvent) {
            AppLog.info("enter rockbox action=${event.action}")
            SessionRegistry.register(
                this,
                { text -> handleRockboxText(text, onAlbum, onArtist, onPlaylist, onTracks) },
                { onActive(false) },
            )
            onActive(true)
        }
        override fun onMoved(event: DragAndDropEvent) {
            AppLog.debug("rockbox action=${event.action}")
        }
        override fun onChanged(event: DragAndDropEvent) {
            AppLog.info("changed rockbox action=${event.action}")
        }
        override fun onExited(event: DragAndDropEvent) {
            AppLog.info("exit rockbox")
            SessionRegistry.unregister(this)
            onActive(false)
        }
        override fun onEnded(event: DragAndDropEvent) {
            AppLog.info("ended rockbox")
            SessionRegistry.unregister(this)
            onActive(false)
        }
        override fun onDrop(event: DragAndDropEvent): Boolean {
            onActive(false)
            val text = readDropText(event)
            AppLog.info("drop rockbox text=${AppLog.describe(text)}")
            if (text == null || !SessionRegistry.tryActivate()) return false
            return handleRockboxText(text, onAlbum, onArtist, onPlaylist, onTracks)
        }
    }
)

fun handleRockboxText(
    text: String,
    onAlbum: (String) -> Unit,
    onArtist: (String) -> Unit,
    onPlaylist: (String) -> Unit,
    onTracks: (List<String>) -> Unit,
): Boolean = when (val target = parseDropPayload(text) ?: return false) {
    is Target.Album -> { onAlbum(target.id); true }
    is Target.Artist -> { onArtist(target.id); true }
    is Target.Playlist -> { onPlaylist(target.id); true }
    is Target.Tracks -> { onTracks(target.ids); true }
}

/**
 * dragData() needs the experimental Compose UI opt-in.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun readDropText(event: DragAndDropEvent): String? {
    // runCatching is inline, so the return inside it leaves readDropText directly with the text.
    runCatching {
        val data = event.dragData()
        if (data is DragData.Text) return data.readText()
        // Drag data that is not text, or that throws, falls through to the AWT path below.
        AppLog.info("read dragData was ${data::class.simpleName}")
    }.onFailure { AppLog.info("read dragData threw $it") }
    // Falls back to the AWT string flavor when the drag data is not text
    return runCatching {
        // A transfer result that is not a String becomes null, as does any exception.
        event.awtTransferable.getTransferData(DataFlavor.stringFlavor) as? String
    }.onFailure { AppLog.info("read stringFlavor threw $it") }.getOrNull()
}

/**
 * The lines are checked in a fixed order: album, then artist, then playlist, then tracks. The
 * first kind found wins, so "nb.track:1\nnb.album:7" gives Album("7").
 */
fun parseDropPayload(text: String): Target? {
    val lines = text.lineSequence()
        .map(String::trimText)
        .filter(String::isNonEmptyText)
        .toList()
    // Only the first album, artist or playlist entry is used. Tracks keep every entry.
    lines.stripPrefixEntries("nb.album:").firstOrNull()?.let { return Target.Album(it) }
    lines.stripPrefixEntries("nb.artist:").firstOrNull()?.let { return Target.Artist(it) }
    lines.stripPrefixEntries("nb.plfull:").firstOrNull()?.let { return Target.Playlist(it) }
    lines.stripPrefixEntries("nb.track:").takeIf { it.isNotEmpty() }
        ?.let { return Target.Tracks(it) }
    // Null means no known prefix matched, and handleRockboxText then returns false.
    return null
}

/**
 * Puts one prefixed entry on each line, joined with "\n", which is the form handleDroppedText and
 * parseDropPayload split apart again.
 */
fun joinPrefixedLines(prefix: String, lines: List<String>): String =
    lines.joinToString("\n") { prefix concatText it }

/**
 * Uses the same "nb.album:" prefix that parseDropPayload checks for.
 */
fun Modifier.albumDropTarget(albumId: String?): Modifier =
    withDragSource("nb.album:", albumId)

fun Modifier.trackDropTarget(trackId: String?): Modifier =
    withDragSource("nb.track:", trackId)
