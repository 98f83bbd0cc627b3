/*
 * Draws a small undecorated window that stays on top, in the bottom-right corner, showing the
 * current playback and the transport controls. It reads the model's settings and playback state
 * flows, so every change to them redraws the window. The theme comes from the appearance setting.
 * The cover and both text lines fall back from the track to the radio stream's data. The buttons
 * pass presses to the model's playback object, and restoring or closing is left to the caller's
 * callbacks.
 */
package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import app.renlevo.desktop.scenes.coverArtPainter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import app.renlevo.desktop.data.ThemeMode

/**
 * The mini player: a small window that stays on top, with the playing song and the transport
 * controls. [onRestore] goes back to the main window, as does closing it ([onClose]).
 */
@Composable
fun MiniPlayerWindow(model: AppState, onRestore: () -> Unit, onClose: () -> Unit) {
    // collectAsState subscribes to both flows, so any change to the settings or to playback
    // recomposes this window.
    val settings by model.settingsStore.state.collectAsState()
    val state by model.playback.playbackState.collectAsState()
    // The window state is remembered, so the 380×96 dp size and the corner position apply only
    // when the window first appears. With no title bar and no resizing, the window's own buttons
    // are the usual way out.
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(size = DpSize(380.dp, 96.dp), position = WindowPosition(Alignment.BottomEnd)),
        title = "RenleVo",
        icon = painterResource("renlevo-logo.png"),
        undecorated = true,
        alwaysOnTop = true,
        resizable = false,
    ) {
        // Only SYSTEM asks the desktop for its theme, and it asks again on each recomposition;
        // DARK and LIGHT ignore it.
        val dark = when (settings.appearance) {
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
            ThemeMode.SYSTEM -> desktopDarkTheme()
        }
        RenleVoTheme(dark, settings.accent) {
            val colors = AppTheme.colors
            Row(
                Modifier.fillMaxSize().background(colors.surface).padding(horizontal = Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The cover of the song, or the station's artwork while radio plays.
                val coverUrl = state.track?.let { model.coverArtUrl(it.coverArtId, 160) } ?: state.currentMedia?.artworkUrl
                // When there is neither a track nor media artwork, coverUrl is null. The image is
                // requested at 160 and cropped into a 64 dp rounded box.
                Image(
                    coverArtPainter(coverUrl, 160),
                    contentDescription = "Cover",
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)).background(colors.surfaceVariant),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(Spacing.medium))
                // The weight gives the text column whatever width the cover and the fixed 36 dp
                // buttons leave, so long titles end in an ellipsis instead of pushing the buttons
                // out.
                Column(Modifier.weight(1f)) {
                    val track = state.track
                    // The title falls back from the track title to the station name, then to
                    // "Nothing playing".
                    Text(
                        track?.title ?: state.streamInfo?.stationName ?: "Nothing playing",
                        style = Typography.label,
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The artist falls back to the stream title, then to an empty string, so this
                    // line stays in place even with no text.
                    Text(
                        track?.artist ?: state.streamInfo?.streamTitle.orEmpty(),
                        style = Typography.caption,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                MiniButton(Icons.Filled.SkipPrevious, "Previous") { model.playback.rewindOrStepBack() }
                // The icon and its description both follow isPlaying, so the label names the
                // action a press will take.
                MiniButton(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (state.isPlaying) "Pause" else "Play") {
                    model.playback.togglePlay()
                }
                MiniButton(Icons.Filled.SkipNext, "Next") { model.playback.next() }
                // Calls the same onRestore that the caller also receives as the window's restore
                // action.
                MiniButton(Icons.Filled.OpenInFull, "Open RenleVo", onRestore)
                IconButton(onClick = onRestore) { MiniPlayerWindowSingletons.moreIconLambda() }
            }
        }
    }
}

/**
 * Keeps every transport button at a 36 dp target around the 20 dp icon drawn by artIcon.
 */
@Composable
private fun MiniButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) { artIcon(icon, contentDescription = description) }
}

/** An icon in the theme's secondary text colour. */
@Composable
fun artIcon(icon: ImageVector, contentDescription: String?) {
    // The tint is read from the theme in effect where this is called.
    Icon(icon, contentDescription = contentDescription, tint = AppTheme.colors.textSecondary, modifier = Modifier.size(20.dp))
}
