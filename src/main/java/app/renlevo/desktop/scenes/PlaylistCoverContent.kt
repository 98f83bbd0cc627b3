/*
 * Draws a playlist tile's cover inside a Box: the artwork when a bitmap is loaded, otherwise a
 * centred music icon, then optional corner badges. A cover URL is built only when the playlist has
 * a cover id and the caller gave a URL builder. The badges are composed after the artwork, so the
 * Box stacks them on top of it. The comment badge sits top-left and the pin badge top-right, so
 * both can show at once.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CommentNormalizer
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.artwork.BitmapLoader

/**
 * coverUrl turns a cover id into a URL; passing null leaves the url null for every playlist.
 */
internal class PlaylistCoverContent(
    private val playlist: Playlist,
    private val contentDescription: String,
    private val colors: ThemeColors,
    private val isPinned: Boolean,
    private val coverUrl: ((String) -> String)?,
) {
    @Composable
    fun BoxScope.renderCover() {
        val coverId = playlist.coverArtId
        // Null when either the cover id or the builder is missing.
        val url = if (coverId != null) coverUrl?.invoke(coverId) else null
        val imageBitmap = BitmapLoader.loadBitmap(url, 300)

        // Crop fills the whole Box and cuts off any overflow instead of letterboxing.
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(
                Icons.AutoMirrored.Filled.QueueMusic,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(34.dp),
                tint = colors.iconTint
            )
        }
        // This badge depends only on the comment check and not on the cover, so it also shows over
        // the fallback icon.
        if (CommentNormalizer.TextChecks.hasVisibleText(playlist.comment)) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.AutoAwesome,
                    contentDescription = "RenleVo mix",
                    modifier = Modifier.size(11.dp),
                    tint = Color.White
                )
            }
        }
        // The pinned state comes from the caller and not from the playlist, so the same playlist
        // can render pinned or unpinned.
        if (isPinned) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(colors.badgeBackground),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.PushPin,
                    contentDescription = "Pinned",
                    modifier = Modifier.size(10.dp),
                    tint = colors.pinnedTint
                )
            }
        }
    }
}
