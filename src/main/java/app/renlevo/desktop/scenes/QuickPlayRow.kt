/*
 * Builds a horizontally scrolling strip of four fixed quick-play cards and turns a click on a card
 * into a QuickPlayItem handed to the caller's callback. QuickPlayRow sets the order of the cards
 * and ties each one to a single enum constant. QuickPlayCard draws one card and keeps its own
 * hover state, which drives both a slight scale-up and a stronger border. Colors, shapes, spacing
 * and text styles are read from AppTheme, Shapes, Spacing and Typography, and no state is shared
 * between cards.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * Horizontal, scrollable row of quick-play cards. Each card only
 * reports its [QuickPlayItem] through [onItem]; the caller decides
 * what to play.
 */
@Composable
internal fun QuickPlayRow(
    onItem: (QuickPlayItem) -> Unit,
) {
    // The scroll state is remembered so the offset survives recomposition, and because padding
    // comes after horizontalScroll it is part of the scrolled content, so the edge insets scroll
    // away with the cards.
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.screenHorizontal)
            .padding(vertical = Spacing.sectionVertical()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards appear left to right in this order, and each lambda hard-codes its constant, so a
        // card's title and the item it reports must be kept in step by hand.
        QuickPlayCard(
            title = "Shuffle Mix",
            subtitle = "100 random songs",
            icon = Icons.Filled.Shuffle,
            onClick = { onItem(QuickPlayItem.SHUFFLE_MIX) },
        )
        QuickPlayCard(
            title = "Random Album",
            subtitle = "Roll the dice",
            icon = Icons.Filled.Casino,
            onClick = { onItem(QuickPlayItem.RANDOM_ALBUM) },
        )
        QuickPlayCard(
            title = "Favorites",
            subtitle = "All your stars, shuffled",
            icon = Icons.Filled.Favorite,
            onClick = { onItem(QuickPlayItem.FAVORITES) },
        )
        QuickPlayCard(
            title = "Random Artist",
            subtitle = "Rediscover your library",
            icon = Icons.Filled.Mic,
            onClick = { onItem(QuickPlayItem.RANDOM_ARTIST) },
        )
    }
}

/**
 * Draws one fixed-width card whose whole surface is the click target through onPress.
 */
@Composable
private fun QuickPlayCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // The interaction source is remembered so the hover state persists across recompositions;
    // hoverable writes pointer enter and exit into it and collectIsHoveredAsState reads them back
    // as a Boolean.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The border is white on dark themes and black on light ones; only its alpha follows hover,
    // 0.08 at rest and 0.18 when hovered.
    val baseTint = if (colors.isDark) Color.White else Color.Black
    // Scale eases from 1.0 to 1.02 over 140 ms, so the 220 dp card draws about 4.4 dp wider when
    // hovered; scale is a draw-time effect, so neighbouring cards do not move.
    val scale by animateFloatAsState(
        targetValue = if (hovered) 1.02f else 1f,
        animationSpec = tween(140),
    )
    // Clip comes before background so the fill follows the rounded corners, and hoverable and
    // onPress come before padding so the 12 dp inset still counts as hover and press area.
    Row(
        modifier = Modifier
            .width(220.dp)
            .scale(scale)
            .clip(RoundedCornerShape(Shapes.cardRadius()))
            .background(colors.cardBackground())
            .border(
                width = 1.dp,
                color = baseTint.copy(alpha = if (hovered) 0.18f else 0.08f),
                shape = RoundedCornerShape(Shapes.cardRadius()),
            )
            .hoverable(interaction)
            .onPress(onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tinted icon chip.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(Shapes.chipRadius))
                .background(colors.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription leaves the icon out of accessibility, so the title text
            // alone names the card.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = colors.accentIcon(),
                modifier = Modifier.size(18.dp),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // One line with an ellipsis keeps a long title from wrapping inside the fixed 220 dp
            // width.
            Text(
                title,
                style = Typography.cardTitle(),
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                style = Typography.cardSubtitle(),
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
