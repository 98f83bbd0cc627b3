package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist

private val SIDEBAR_ROW_SPACING = Spacing.rowSpacing()

@Composable
private fun SwitcherActionRow(label: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .onPress(onClick)
            .padding(
                start = Spacing.rowStart(),
                top = 6.dp,
                end = Spacing.rowEnd(),
                bottom = 6.dp,
            ),
        color = colors.actionText(),
        maxLines = 1,
        style = AppTypography.rowText(),
    )
}

@Composable
private fun PinnedPlaylistRow(
    playlist: Playlist,
    isActive: Boolean,
    inQueue: Boolean,
    onPlay: () -> Unit,
    onDropTrackIds: ((List<String>) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // Shared by hoverable and clickable. Indication is null, so the background colour is the only
    // press and hover feedback.
    val interactionSource = remember { MutableInteractionSource() }
    var hovered = remember { mutableStateOf(false) }
    // Active wins over hovered, so the full highlight is never dimmed. The 45% alpha tint is set
    // only through the drop target's hover callback.
    val background = when {
        isActive -> highlightColor()
        hovered.value -> highlightColor().copy(alpha = 0.45f)
        else -> Color.Transparent
    }
    // Padding before clip insets the rounded highlight 6dp from the sidebar edges, and clip before
    // background keeps the fill inside the rounded corners. The drop target is attached only when
    // a drop callback is given, and it only reacts to "nb.track:"-prefixed payloads.
    val rowModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 6.dp)
        .clip(RoundedCornerShape(AppShapes.rowCornerRadius()))
        .background(background)
        .let { base ->
            if (onDropTrackIds == null) base
            else base.prefixDropTarget(
                prefix = "nb.track:",
                onHoverChange = { hovered.value = it },
                onDropIds = onDropTrackIds,
            )
        }
        .hoverable(interactionSource)
        .clickable(interactionSource = interactionSource, indication = null, onClick = onPlay)
        .padding(horizontal = Spacing.rowHorizontal(), vertical = 6.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.QueueMusic,
            contentDescription = null,
            modifier = Modifier.Companion.size(16.dp),
            tint = when {
                isActive -> contrastTextColor()
                inQueue -> colors.textPrimary
                else -> colors.textSecondary
            },
        )
        // Weight 1f gives the name the width left after the icon, so long names ellipsize on one
        // line.
        Text(
            text = playlist.name,
            modifier = Modifier.Companion.weight(1f),
            color = if (isActive) contrastTextColor() else colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (inQueue) AppTypography.rowTextEmphasis() else AppTypography.rowText(),
        )
    }
}
