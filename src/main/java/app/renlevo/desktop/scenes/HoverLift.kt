/*
 * Gives cards and list rows a hover-driven scale lift in a Compose desktop UI. Each composable
 * keeps its own MutableInteractionSource, reads the hovered state from it, picks a target scale,
 * and animates toward it only when DesktopLocals.animationsEnabled is set; otherwise the target is
 * applied directly. HoverLiftCard draws a gradient and play/shuffle pills over its media box while
 * hovered, building each pill with HoverActionPill, whose own hover scale stacks on the card's.
 * hoverRowLift applies the same lift as a Modifier.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.DesktopLocals
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.onPress

/** Scales up + deepens shadow on hover. Uses its own hover source; the play / shuffle pills are
 *  drawn over the content, so the layout never jumps. Drop into any grid. */
@Composable
fun HoverLiftCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = Shapes.cardCornerRadius(),
    onClick: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
    onShuffle: (() -> Unit)? = null,
    clip: Boolean = true,
    mediaModifier: Modifier = Modifier,
    background: Color? = null,
    content: @Composable BoxScope.() -> Unit,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    val c = AppTheme.colors
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // A 3% lift: a 200dp card draws at 206dp, but scale only transforms drawing, so its layout
    // size and its neighbours stay put.
    val target = if (hovered) 1.03f else 1f
    // The animation is always created so composition stays stable; the next line chooses whether
    // its value is used.
    val animated by animateFloatAsState(targetValue = target)
    val scale = if (DesktopLocals.animationsEnabled.current) animated else target
    val shape = RoundedCornerShape(cornerRadius)
    Column(
        modifier = modifier
            .scale(scale)
            .hoverable(interactionSource = hover)
            .then(if (onClick != null) Modifier.onPress(onClick) else Modifier),
        verticalArrangement = Arrangement.spacedBy(Spacing.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Shadow comes before the optional clip so it is drawn outside the rounded shape; the
        // border comes last so it draws over the background. Without clip, content can spill past
        // the rounded corners.
        Box(
            modifier = mediaModifier
                .shadow(if (hovered) 10.dp else 3.dp, shape)
                .then(if (clip) Modifier.clip(shape) else Modifier)
                .then(if (background != null) Modifier.background(background) else Modifier)
                .border(1.dp, if (hovered) c.hoverBorderActive else c.hoverBorder, shape),
        ) {
            content()
            // The overlay is emitted after content, so it draws above it, and only when hovered
            // with at least one action supplied.
            if (hovered && (onPlay != null || onShuffle != null)) {
                // darken toward the bottom so the pills stay readable
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f)))),
                )
                // SpaceBetween with exactly two children puts shuffle at the left edge and play at
                // the right.
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When an action is absent, an empty Box fills its slot so the other pill
                    // keeps its side instead of moving.
                    if (onShuffle != null) {
                        HoverActionPill(Icons.Filled.Shuffle, "Shuffle", Color.White.copy(alpha = 0.2f), Color.White, onShuffle)
                    } else Box(Modifier)
                    if (onPlay != null) {
                        HoverActionPill(Icons.Filled.PlayArrow, "Play", c.accent, c.onAccent, onPlay)
                    } else Box(Modifier)
                }
            }
        }
        // The footer sits Spacing.gap below the media box and scales with the card, but gets no
        // shadow, border or overlay.
        footer()
    }
}

/** Lightweight hover lift for list rows. */
@Composable
fun hoverRowLift(modifier: Modifier): Modifier {
    // Each call remembers its own source, so it must run in composition once per row. The caller's
    // modifier is kept first, with scale and hover appended after it.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    val target = if (hovered) 1.03f else 1f
    val animated by animateFloatAsState(targetValue = target)
    val scale = if (DesktopLocals.animationsEnabled.current) animated else target
    return modifier.scale(scale).hoverable(interactionSource = hover)
}

/**
 * A shaded circular action pill with its own hover scale. Fixed size so the strip it lives in never
 * jumps. Used as the play / shuffle overlays on hover.
 */
@Composable
private fun HoverActionPill(
    icon: ImageVector,
    description: String,
    container: Color,
    iconTint: Color,
    onClick: () -> Unit,
) {
    val hover = remember { MutableInteractionSource() }
    val hp by hover.collectIsHoveredAsState()
    // An 8% lift: the 34dp pill draws at about 36.7dp, on top of the card's 1.03 scale while both
    // are hovered.
    val target = if (hp) 1.08f else 1f
    val animated by animateFloatAsState(targetValue = target)
    val scale = if (DesktopLocals.animationsEnabled.current) animated else target
    // Clip precedes background so the fill is circular, and onPress comes after hoverable on the
    // same clipped circle.
    Box(
        modifier = Modifier
            .scale(scale)
            .size(34.dp)
            .shadow(6.dp, CircleShape)
            .clip(CircleShape)
            .background(container)
            .hoverable(interactionSource = hover)
            .onPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 18dp icon is centred in the 34dp circle, leaving 8dp on each side.
        Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp), tint = iconTint)
    }
}
