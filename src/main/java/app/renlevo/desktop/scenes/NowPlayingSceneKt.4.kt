package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.player.PlayerState


@Composable
private fun MoreButton(colors: ThemeColors) {
    Box(
        modifier = Modifier.size(IconSize),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "More",
            tint = colors.textSecondary,
            modifier = Modifier.size(16.dp),
        )
    }
}

@Composable
private fun ClickableMoreButton(onClick: () -> Unit, colors: ThemeColors) {
    ActionButton(onClick = onClick) {
        MoreButton(colors = colors)
    }
}

/**
 * remember keeps the same cancel lambda across recompositions and builds a new one only when
 * onClick changes.
 */
@Composable
private fun ClearRatingButton(colors: ThemeColors, onClick: (Int) -> Unit) {
    // Clearing the rating reports a rating of 0.
    val cancel = remember(onClick) { { onClick(0) } }
    // Padding and size add up to SectionSpacing: 2.dp of start padding plus a 26.dp icon (28 - 2)
    // fill 28.dp.
    Icon(
        imageVector = Icons.Filled.Cancel,
        contentDescription = "Clear rating",
        tint = colors.textMuted,
        modifier = Modifier
            .padding(start = 2.dp)
            .size(SectionSpacing - 2.dp)
            .onPress(cancel),
    )
}

@Composable
private fun PlayPauseButton(colors: ThemeColors, onClick: () -> Unit, playerState: PlayerState) {
    // The icon and its description both show the action a press will take, not the current state.
    val icon = if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow
    val description = if (playerState.isPlaying) "Pause" else "Play"
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(colors.textPrimary)
            .onPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = colors.textInverse,
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * The 34.dp box centers the 16.dp glyph with 9.dp on each side.
 */
private val IconSize: Dp = 34.dp

private val SectionSpacing: Dp = 28.dp

private val BottomSpacing: Dp = 16.dp
