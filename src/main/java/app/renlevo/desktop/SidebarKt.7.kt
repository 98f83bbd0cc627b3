package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material.icons.filled.Storage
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val sidebarSpacing: Dp = 8.dp

@Composable
private fun RockboxPlayerRow(
  title: String,
  isSelected: Boolean,
  subtitle: String? = null,
  isConnected: Boolean = false,
  onClick: () -> Unit,
  onEject: (() -> Unit)?,
  onTarget: ((Target) -> Unit)? = null,
) {
  val palette = AppTheme.colors
  // Only the drop target's hover callback sets this, so without onTarget it always stays false and
  // hover never tints the row.
  val hoverState = remember { mutableStateOf(value = false) }
  val backgroundColor =
    when {
      // Hover is checked before selection, so a drag over the selected row shows it at half alpha
      // instead of full selected colour.
      isChecked(state = hoverState) -> selectedPillColor().copy(alpha = 0.5f)
      isSelected -> selectedPillColor()
      else -> Color.Transparent
    }
  // The outer 6dp padding comes before the clip, leaving a gap outside the rounded pill, so the
  // background never touches the sidebar edges.
  val baseModifier =
    Modifier.fillMaxWidth()
      .padding(horizontal = 6.dp)
      .clip(shape = RoundedCornerShape(size = AppShapes.cornerRadius()))
      .background(color = backgroundColor)
  val rowModifier =
    if (onTarget == null) {
      baseModifier
    } else {
      // Highlights the row while something is dragged over it and forwards dropped items.
      baseModifier.rockboxDropTarget(
        onHover = { setFlagUnit(state = hoverState, flag = it) },
        onText = { emitTextEvent(onTarget = onTarget, text = it) },
        onName = { emitNameEvent(onTarget = onTarget, name = it) },
        onCode = { emitCodeEvent(onTarget = onTarget, code = it) },
        onList = { emitListEvent(onTarget = onTarget, list = it) },
      )
    }
  // The inner padding comes after onPress, so the padded area is inside the pressable pill.
  Row(
    modifier =
      rowModifier
        .onPress(onClick = onClick)
        .padding(horizontal = Dimens.sidebarHorizontalPadding(), vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    val rowIcon = if (isConnected) Icons.Filled.CheckCircle else Icons.Filled.Storage
    val rowIconTint =
      when {
        // Selection wins over connection, keeping icon contrast on the selected pill.
        isSelected -> contrastTextColor()
        isConnected -> connectedColor()
        else -> AppTheme.colors.iconTint
      }
    Icon(
      imageVector = rowIcon,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = rowIconTint,
    )
    // The weighted column takes the leftover width, so long titles get an ellipsis and the eject
    // button stays at the end.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = title,
        color = if (isSelected) contrastTextColor() else palette.textPrimary,
        style = AppTypography.primaryText(),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // A null subtitle leaves the row as a single line.
      if (subtitle != null) {
        Text(
          text = subtitle,
          color =
            when {
              isSelected -> contrastTextColor().copy(alpha = 0.9f)
              isConnected -> connectedColor()
              else -> palette.textSecondary
            },
          style = AppTypography.secondaryText(),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    if (onEject != null) {
      Box(
        modifier = Modifier.size(16.dp).onPress(onClick = onEject),
        contentAlignment = Alignment.Center,
      ) {
        val ejectTint = if (isSelected) contrastTextColor().copy(alpha = 0.9f) else palette.textSecondary
        Icon(
          imageVector = Icons.Filled.Eject,
          contentDescription = "Eject",
          modifier = Modifier.size(14.dp),
          tint = ejectTint,
        )
      }
    }
  }
}
