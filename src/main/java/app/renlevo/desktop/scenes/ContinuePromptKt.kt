/*
 * Shows a modal prompt asking whether to resume a partly played album or playlist, restart it, or
 * dismiss it. A full-screen dimmed backdrop holds a fixed-width card with a title, a message and
 * three buttons. Each button calls exactly one of the caller's callbacks, and a press on the
 * backdrop outside the card calls onCancel. The composable keeps no state of its own, so the
 * caller decides when it is shown and what each choice does.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

/**
 * onCancel can be reached two ways, from the backdrop and from the Cancel button, so the caller's
 * handler must behave the same for both.
 */
@Composable
fun ContinuePrompt(
    trackIndex: Int,
    totalTracks: Int,
    onContinue: () -> Unit,
    onStartOver: () -> Unit,
    onCancel: () -> Unit,
    /** The name of the album to pick back up, woven into the dialog copy. */
    albumTitle: String? = null,
    isPlaylist: Boolean = false,
    /** Title of the track we'd resume at — lets the copy name exactly where playback picks back up. */
    resumeTitle: String? = null,
) {
    val colors = AppTheme.colors
    // The backdrop fills its container at 50% black, and its onPress makes any press that lands
    // outside the card cancel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: shadow comes before clip so the shadow is not clipped away,
        // and clip comes before background so the fill takes the rounded shape. The empty onPress
        // is placed before padding so the padded margin of the card also absorbs presses.
        Column(
            modifier = Modifier
                .width(440.dp)
                .shadow(elevation = 24.dp, shape = RoundedCornerShape(AppShapes.card))
                .clip(RoundedCornerShape(AppShapes.card))
                .background(colors.surface)
                .border(1.dp, colors.accent, RoundedCornerShape(AppShapes.card))
                // Swallow presses on the card so they don't reach the backdrop and cancel.
                .onPress {}
                .padding(Dimens.pagePadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.sectionSpacing),
        ) {
            Text(
                if (isPlaylist) "Continue playlist?" else "Continue album?",
                style = AppTypography.titleLarge,
                color = colors.textPrimary,
            )
            // Each branch uses only its own optional text, with a generic fallback when it is
            // null. For example, a playlist with resumeTitle "Intro" reads Pick up from
            // "Intro"..., and with null it reads Pick up from "where you left off"... albumTitle
            // is ignored for playlists, and resumeTitle is ignored for albums.
            val message = if (isPlaylist) {
                val where = resumeTitle ?: "where you left off"
                "Pick up from \"$where\" or start from the beginning?"
            } else {
                val album = albumTitle ?: "this album"
                "You stopped partway through $album. Continue where you left off, or start from the first track?"
            }
            Text(
                message,
                style = AppTypography.bodyMedium,
                color = colors.textSecondary,
            )
            // The buttons are packed toward the end edge with buttonSpacing between them, in the
            // order Continue, Start Over, Cancel.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.buttonSpacing, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Continue uses the shared primaryButton helper, while the other two buttons are
                // built inline with an accent fill.
                primaryButton(text = "Continue", onClick = onContinue)
                // Clipping comes before background and onPress so the fill and the pressable area
                // both follow the rounded button shape. Padding comes after onPress so the whole
                // padded area responds to presses.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.button))
                        .background(colors.accent)
                        .onPress(onStartOver)
                        .padding(horizontal = Dimens.pagePadding, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "Start Over",
                        style = AppTypography.labelLarge,
                        color = colors.textPrimary,
                    )
                }
                // Cancel
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.button))
                        .background(colors.accent)
                        .onPress(onCancel)
                        .padding(horizontal = Dimens.pagePadding, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This label sits on a button that calls the same onCancel as a backdrop
                    // press.
                    Text(
                        "Cancel",
                        style = AppTypography.labelLarge,
                        color = colors.textPrimary,
                    )
                }
            }
        }
    }
}
