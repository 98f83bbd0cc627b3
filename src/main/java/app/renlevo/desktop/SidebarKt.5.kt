package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// One selectable sidebar row: leading icon, label and an optional trailing drag handle
// that is shown while the selected row is hovered.
@Composable
private fun SidebarRow(
    item: SidebarItem,
    selected: Boolean,
    emphasized: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (Modifier.() -> Modifier)? = null
) {
    val colors = AppTheme.colors
    // One remembered source feeds both hoverable and clickable below, so hover is tracked over the
    // whole row and survives recomposition.
    val rowInteractionSource = remember { MutableInteractionSource() }
    val hovered by rowInteractionSource.collectIsHoveredAsState()
    // indication = null removes the press effect, so the selected background is the only visual
    // state.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(Shapes.rowCornerRadius()))
            .background(if (selected) selectedRowBackground() else Color.Transparent)
            .hoverable(interactionSource = rowInteractionSource)
            .clickable(
                interactionSource = rowInteractionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = Spacing.rowHorizontalPadding, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            item.icon,
            null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) selectedRowContentColor() else colors.textMuted
        )
        // weight(1f) gives the label the remaining width, and a single ellipsized line keeps the
        // icon and trailing box from being pushed out.
        Text(
            item.label,
            modifier = Modifier.weight(1f),
            color = if (selected) selectedRowContentColor() else colors.textMuted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (emphasized) Typography.labelEmphasized else Typography.label
        )
        if (trailing != null) {
            // Both conditions are required; hovering an unselected row shows nothing.
            val showTrailing = selected && hovered
            // The box keeps its 16.dp even when the handle is hidden, so the label's width does
            // not shift as hover comes and goes. The trailing modifier is applied only while the
            // handle shows, so whatever it adds is active only on a hovered, selected row.
            Box(
                modifier = (if (showTrailing) trailing(Modifier) else Modifier).size(16.dp),
                contentAlignment = Alignment.Center
            ) {
                if (showTrailing) {
                    Icon(
                        imageVector = Icons.Filled.DragHandle,
                        contentDescription = "Drag to reorder",
                        modifier = Modifier.size(14.dp),
                        tint = selectedRowContentColor()
                    )
                }
            }
        }
    }
}
