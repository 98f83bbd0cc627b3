/*
 * Draws the multi-select controls for a song list: a toggle to enter or leave selection, a check
 * glyph for each row, and an action bar whose buttons come from SelectionActions.buildActions. The
 * bar passes whether each nullable callback (play, Rockbox, rate) is present to buildActions, and
 * wires each returned action kind back to the matching callback. Rating goes through a MenuButton
 * filled by buildRatingItems instead of a direct click. StandsTheBarDownWhileSelecting passes the
 * selecting state on to PlaybackControl and resets it to false when it leaves the composition.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography
import app.renlevo.desktop.WithTooltip
import app.renlevo.desktop.onPress

/** Reports the selection state while it changes and clears it again when
 *  this leaves the composition. */
@Composable
fun StandsTheBarDownWhileSelecting(selecting: Boolean) {
    // Keyed on selecting, so the effect runs on first composition and again on every change,
    // passing each new value to setFlag.
    LaunchedEffect(selecting) { PlaybackControl.setFlag(selecting) }
    // Keyed on Unit, so it is registered once. On dispose it sets the flag to false even if
    // selecting was still true, so the flag is never left set after this leaves.
    DisposableEffect(Unit) {
        onDispose { PlaybackControl.setFlag(false) }
    }
}

/**
 * True gives Dimens.selectedBarHeight and false gives Dimens.unselectedBarHeight, so callers pass
 * whether the selection bar is expanded.
 */
fun selectionBarHeight(expanded: Boolean): Dp =
    if (expanded) Dimens.selectedBarHeight else Dimens.unselectedBarHeight

/**
 * The label comes from SelectionActions.doneOrSelectLabel(selected), so it switches between the
 * enter and leave wording as selection turns on and off.
 */
@Composable
fun SelectToggleButton(selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    WithTooltip(
        tooltip = "Choose several songs at once.",
    ) {
        val label = SelectionActions.doneOrSelectLabel(selected)
        // When enabled is false the text is drawn at 40% alpha and no onPress modifier is
        // attached, so pressing it does nothing.
        Text(
            text = label,
            style = Typography.labelLarge,
            color = colors.textSecondary,
            modifier = Modifier
                .alpha(if (enabled) 1f else 0.4f)
                .then(if (enabled) Modifier.onPress(onClick = onClick) else Modifier)
                .padding(horizontal = Dimens.spacingXSmall, vertical = Dimens.spacingXSmall),
        )
    }
}

/** 18 dp check/circle glyph for a selectable row. */
@Composable
fun SelectionCheck(selected: Boolean) {
    val colors = AppTheme.colors
    // The glyph, its content description and its tint all switch on selected, so screen readers
    // also hear the state.
    Icon(
        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = if (selected) "Selected" else "Not selected",
        tint = if (selected) colors.primary else colors.iconMuted,
        modifier = Modifier.padding(end = Dimens.spacingSmall).size(18.dp),
    )
}

/** The selection action strip: the selected count on the left and the
 *  available actions, right-aligned, in a horizontally scrolling row. */
@Composable
fun MultiSelectActionBar(
    selectedCount: Int,
    totalCount: Int,
    onSelectAll: () -> Unit,
    onPlay: (() -> Unit)?,
    onQueue: () -> Unit,
    onPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onRockbox: (() -> Unit)?,
    inkSafe: Boolean = false,
    modifier: Modifier = Modifier,
    onRate: ((Int) -> Unit)? = null,
) {
    // When inkSafe is true the bar's background is accentContainer instead of surface.
    val colors = AppTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(if (inkSafe) colors.accentContainer else colors.surface),
    ) {
        // 1 dp separator line at the top of the bar.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.divider),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spacingLarge, vertical = Dimens.spacingSmall),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
        ) {
            // softWrap = false and maxLines = 1 keep the count on one line, and the weighted Box
            // beside it takes the remaining width.
            Text(
                text = SelectionActions.selectedLabel(selectedCount),
                style = Typography.bodySmall.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                color = colors.textSecondary,
                softWrap = false,
                maxLines = 1,
            )
            // weight(1f) gives the action area all the width the count label leaves. CenterEnd
            // keeps a short row against the right edge, and a wider row scrolls through the inner
            // horizontalScroll.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // Scrolls horizontally when the actions don't fit.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
                ) {
                // The can* flags only say which optional callbacks were supplied. totalCount is
                // passed as visibleCount.
                val actions = SelectionActions.buildActions(
                    selectedCount = selectedCount,
                    visibleCount = totalCount,
                    canPlay = onPlay != null,
                    canSendToRockbox = onRockbox != null,
                    canRate = onRate != null,
                )
                actions.forEach { action ->
                    val click = when (action.kind) {
                        SelectionActions.SelectionActionKind.SELECT_ALL -> onSelectAll
                        SelectionActions.SelectionActionKind.PLAY -> onPlay ?: {}
                        SelectionActions.SelectionActionKind.QUEUE -> onQueue
                        SelectionActions.SelectionActionKind.PLAYLIST -> onPlaylist
                        // The parentheses make {} an empty lambda of type () -> Unit. Without
                        // them, {} after the arrow would be read as an empty block. Rating clicks
                        // are handled by the menu below.
                        SelectionActions.SelectionActionKind.RATE -> ({})
                        SelectionActions.SelectionActionKind.DOWNLOAD -> onDownload
                        SelectionActions.SelectionActionKind.ROCKBOX -> onRockbox ?: {}
                    }
                    WithTooltip(
                        tooltip = action.help,
                    ) {
                        // The menu is used only for an enabled RATE action with a non-null onRate.
                        // A disabled RATE action falls through to the else branch, where
                        // BarCapsule attaches no press handler because enabled is false.
                        if (action.kind == SelectionActions.SelectionActionKind.RATE &&
                            onRate != null && action.enabled
                        ) {
                            // Rating opens a star menu instead of acting on click.
                            MenuButton(items = { buildRatingItems(onRate) }) {
                                // Passing null means the capsule adds no onPress handler of its
                                // own.
                                BarCapsule(action, null)
                            }
                        } else {
                            BarCapsule(action, click)
                        }
                    }
                }
                }
            }
        }
    }
}

/** Star ratings 5 down to 1, a divider, then "Clear rating" (0). */
fun buildRatingItems(onRate: (Int) -> Unit): List<MenuItem> = buildList {
    // The loop adds five items in descending order. Only star 1 gets the singular label, so for
    // example star 3 gives "3 Stars".
    for (star in 5 downTo 1) {
        val label = if (star == 1) "1 Star" else "$star Stars"
        add(MenuItem.ToggleItem(label) { onRate(star) })
    }
    add(MenuItem.Divider)
    // With this item, onRate only ever receives values from 0 to 5.
    add(MenuItem.ToggleItem("Clear rating") { onRate(0) })
}

/** Optional glyph plus a single-line label in a round capsule. */
@Composable
private fun BarCapsule(action: SelectionActions.Action, onClick: (() -> Unit)?) {
    val colors = AppTheme.colors
    // Only SELECT_ALL has no icon. Below, that skips the Icon and narrows the horizontal padding
    // to 10 dp.
    val icon = when (action.kind) {
        SelectionActions.SelectionActionKind.SELECT_ALL -> null
        SelectionActions.SelectionActionKind.PLAY -> Icons.Filled.PlayArrow
        SelectionActions.SelectionActionKind.QUEUE -> Icons.AutoMirrored.Filled.PlaylistAdd
        SelectionActions.SelectionActionKind.PLAYLIST -> Icons.AutoMirrored.Filled.QueueMusic
        SelectionActions.SelectionActionKind.RATE -> Icons.Filled.StarBorder
        SelectionActions.SelectionActionKind.DOWNLOAD -> Icons.Filled.ArrowCircleDown
        SelectionActions.SelectionActionKind.ROCKBOX -> Icons.Filled.Storage
    }
    // Select all is neutral, Play is filled with the primary colour and
    // the rest use a tonal primary.
    val (capsuleBackground, contentColor) = when (action.kind) {
        // Each branch builds a (background, content) pair, which the val destructures.
        SelectionActions.SelectionActionKind.SELECT_ALL -> colors.accentContainer to colors.onSurface
        SelectionActions.SelectionActionKind.PLAY -> colors.primary to colors.onPrimary
        else -> colors.primary.copy(alpha = 0.18f) to colors.primary
    }
    // Modifier order matters here. clip comes before background so the fill is round. onPress is
    // attached only when the action is enabled and onClick is non-null. padding comes last, so it
    // sits inside the coloured capsule.
    Row(
        modifier = Modifier
            .alpha(if (action.enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(capsuleBackground)
            .then(
                if (action.enabled && onClick != null) Modifier.onPress(onClick = onClick) else Modifier,
            )
            .padding(
                horizontal = if (icon == null) 10.dp else 12.dp,
                vertical = 5.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        if (icon != null) {
            // The content description is null because the label next to the icon already names the
            // action.
            Icon(icon, null, modifier = Modifier.size(13.dp), tint = contentColor)
        }
        // maxLines = 1 keeps each capsule one line tall, so a long label makes the row wider and
        // scrollable instead of taller.
        Text(
            text = action.label,
            style = Typography.bodySmall.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            color = contentColor,
            maxLines = 1,
        )
    }
}
