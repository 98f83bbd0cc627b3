package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AccentColor
import app.renlevo.desktop.icons.LibraryDoctorIcon

val sidebarSpacing = 0.dp
val maxWidth = 0.dp

@Composable
private fun LibraryDoctorSidebarRow(
    selected: Boolean,
    emphasized: Boolean,
    count: Int,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    val textColor = if (selected) onSidebarPill() else colors.secondaryText()
    // When selected, the badge swaps the pill's colours so it still stands out against the pill.
    val countBg = if (selected) onSidebarPill() else colors.badgeBackground
    val countFg = if (selected) sidebarSelectedPill() else Color.White
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(AppShapes.sidebarRowRadius))
            .background(if (selected) sidebarSelectedPill() else Color.Transparent)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = Dimens.sidebarRowPadding, vertical = 9.dp),
    ) {
        Icon(
            imageVector = LibraryDoctorIcon,
            contentDescription = null,
            tint = textColor,
            modifier = Modifier.size(16.dp),
        )
        Text(
            "Library Doctor",
            color = textColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (emphasized) AppTypography.labelEmphasized else AppTypography.label,
            modifier = Modifier.weight(1f),
        )
        // Zero or negative counts show no badge.
        if (count > 0) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(countBg)
                    .padding(horizontal = 6.dp, vertical = 1.dp)
                    .semantics {
                        contentDescription = count.toString()
                    },
            ) {
                Text(
                    count.toString(),
                    color = countFg,
                    style = AppTypography.badge.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

// Text colour drawn on top of the selected pill — picked by contrast so it stays readable
// for any accent.
@Composable
private fun onSidebarPill(): Color {
    // Color.value keeps an sRGB colour as ARGB in its top 32 bits; the mask drops alpha, so opaque
    // red gives "FF0000".
    val hex = "%06X".format((sidebarSelectedPill().value shr 32).toInt() and 0xFFFFFF)
    return if (AccentColor.isDark(hex)) Color.Black else Color.White
}

// Fill of the selected pill: the theme accent's RGB, adjusted by AccentColor and made fully opaque.
@Composable
private fun sidebarSelectedPill(): Color {
    // Same packing as in onSidebarPill: only the accent's RGB is kept, as six hex digits, and its
    // alpha is ignored.
    val hex = "%06X".format((AppTheme.colors.accent.value shr 32).toInt() and 0xFFFFFF)
    // The "FF" prefix forces full alpha, so adjustHex must return exactly six hex digits, or the
    // channels shift or toLong throws.
    return Color(("FF" + AccentColor.adjustHex(hex)).toLong(16))
}
