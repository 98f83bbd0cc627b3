package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.AudioFileUtils
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import java.io.File

// Album drill-down of the Rockbox device scene: it lists the audio files in an album folder,
// or a notice when there are none, under a back link and the album's title line.
@Composable
private fun RockboxAlbumDrill(
    item: RockboxAlbumItem,
    onBack: () -> Unit,
    onFile: (File, String) -> Unit,
    onIndex: ((Int) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // Keyed on item, so the folder is read once per album shown; files added or removed on disk
    // while it is open do not appear until the item changes.
    val files = remember(item) {
        // listFiles() gives null when the folder is missing or unreadable, which falls through to
        // an empty list. Sorting is by plain name, so "10.mp3" comes before "2.mp3".
        item.folder.listFiles()
            ?.filter { it.isFile && AudioFileUtils.audioExtensions.contains(it.extension.lowercase()) }
            // "._" sidecar files are skipped
            ?.filterNot { it.name.startsWith("._") }
            ?.sortedBy { it.name }
            ?: emptyList()
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = Spacing.Dimens.edge(), vertical = Spacing.Dimens.gap()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Padding comes after onPress, so the pressable area includes the padding.
            Text(
                "‹ Albums",
                color = colors.accent,
                style = Typography.header(),
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.corner()))
                    .onPress(onBack)
                    .padding(horizontal = Spacing.Dimens.gap(), vertical = 4.dp),
            )
            Box(Modifier.size(Spacing.Dimens.gap()))
            Text(
                "${item.album} · ${item.artist}",
                color = colors.primaryText,
                style = Typography.header(),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // An empty list covers a missing folder, an unreadable folder and a folder with no
        // matching audio files alike.
        if (files.isEmpty()) centered { renderNoTracks(colors) }
        else LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                horizontal = Spacing.Dimens.edge(),
                vertical = Spacing.Dimens.listInset(),
            ),
        ) {
            buildItemList(files, colors, onFile, onIndex)
        }
    }
}
