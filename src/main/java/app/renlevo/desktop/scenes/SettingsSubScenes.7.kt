package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.artworkModifier
import app.renlevo.desktop.onPress
import app.renlevo.desktop.timeAgo

@Composable
private fun ScrobbleRow(
    title: String,
    artist: String?,
    album: String?,
    artworkPath: String,
    time: Long,
    now: Long,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.card))
            .onPress(onClick)
            .padding(horizontal = Dimens.gutter(), vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gutter()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val art = rememberBarArtwork(artworkPath)
        Box(
            modifier = artworkModifier(Modifier.size(44.dp)).clip(RoundedCornerShape(6.dp))
                .background(colors.artworkBackground),
            contentAlignment = Alignment.Center,
        ) {
            // Null artwork shows a note icon in the same 44 dp box, so rows stay aligned.
            if (art != null) {
                Image(art, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textTertiary)
            }
        }
        // Weight gives the captions only the width left after the 44 dp artwork and the time
        // label, so long text is cut off with an ellipsis instead of pushing the time out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Captions stay on a single line and end in an ellipsis.
            Text(
                text = title,
                color = colors.textPrimary,
                style = AppTypography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null subtitle skips the second line entirely, so the row shows one caption instead
            // of an empty line.
            val subtitle = joinNonBlank(artist, album)
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    style = AppTypography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The time label's width comes from its text, and it is drawn last so it stays at the
        // row's end.
        Text(
            text = timeAgo(time, now),
            color = colors.textTertiary,
            style = AppTypography.labelSmall,
        )
    }
}

/**
 * Null and blank strings count as absent; kept values are not trimmed. For example, ("Artist", "
 * ") gives "Artist", ("A", "B") gives "A · B", and (null, "") gives null.
 */
fun joinNonBlank(a: String?, b: String?): String? {
    val ax = a?.takeIf { it.isNotBlank() }
    val bx = b?.takeIf { it.isNotBlank() }
    return when {
        ax != null && bx != null -> "$ax · $bx"
        ax != null -> ax
        bx != null -> bx
        else -> null
    }
}
