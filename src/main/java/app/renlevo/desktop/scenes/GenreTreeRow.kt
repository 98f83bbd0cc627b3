/*
 * Renders a collapsible genre tree as nested Compose rows. Each GenreTreeRow draws one node and
 * calls itself for every child at depth + 1 while expanded. Each row keeps its own remembered
 * expansion flag, which starts collapsed. A tap on the row body goes through handleRowClick, which
 * either flips that flag or hands the node to the caller's onSelect. The chevron flips the flag
 * directly.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.GenreTreeNode
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.LocalReduceMotion
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * One row of the genre tree. Recursive: when expanded, the node's children are
 * rendered below it one level deeper. Each row is indented by its depth and
 * followed by a hairline; the chevron rotates (without animation under
 * reduce-motion).
 */
@Composable
fun GenreTreeRow(node: GenreTreeNode, depth: Int, onSelect: (GenreTreeNode) -> Unit) {
    val colors = AppTheme.colors
    // Keyed on node.id, so a row slot recomposed with a different node starts collapsed instead of
    // inheriting the previous node's flag.
    var expanded by remember(node.id) { mutableStateOf(false) }
    val targetRotation = if (expanded) 90f else 0f
    val rotation by animateFloatAsState(targetRotation)
    // Under reduce-motion the target angle is used directly, so the chevron snaps between 0 and 90
    // degrees. The animated value is still computed but ignored.
    val rotDeg = if (LocalReduceMotion.current) targetRotation else rotation

    Column(modifier = Modifier.fillMaxWidth()) {
        // The indent is 18 dp per level, so depth 2 gives 36 dp before the chevron slot. The 10 dp
        // vertical padding is added above and below.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = (depth * 18).dp).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            // The chevron toggles this node's children, separately from the
            // row's own click; nodes without children get a spacer instead.
            if (node.children.isNotEmpty()) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    if (expanded) "Collapse" else "Expand",
                    Modifier.size(20.dp).rotate(rotDeg)
                        .onPress { expanded = !expanded },
                    tint = colors.textSecondary,
                )
            } else {
                Spacer(Modifier.size(20.dp))
            }
            // This weighted inner row takes all the width left after the 20 dp chevron slot, so
            // the whole label area is the tap target. The toggle lambda lets handleRowClick flip
            // this row's flag without owning the state.
            Row(
                modifier = Modifier.weight(1f).onPress { handleRowClick(node, onSelect) { expanded = !expanded } },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                Text(
                    node.name,
                    modifier = Modifier.weight(1f),
                    style = Typography.body.copy(
                        fontSize = 15.sp,
                        fontWeight = if (depth == 0) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                    color = if (node.isGroup) colors.accent else colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A count of zero or less shows no number at all.
                if (node.count > 0) {
                    Text(node.count.toString(), style = Typography.caption, color = colors.textSecondary)
                }
                // The small trailing arrow appears only on non-group rows, which are the rows
                // whose tap reaches onSelect.
                if (!node.isGroup) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                        Modifier.size(14.dp), tint = colors.textSecondary,
                    )
                }
            }
        }
        // The hairline uses the same depth indent as its row, so separators start at the row's
        // indent rather than at the screen edge.
        Box(
            Modifier.fillMaxWidth().padding(start = (depth * 18).dp).height(1.dp)
                .background(colors.border.copy(alpha = 0.35f)),
        )
        if (expanded) {
            // Collapsing a row removes its children from composition, so their remembered flags
            // are dropped and they reappear collapsed. Recursion stops at nodes with an empty
            // children list.
            node.children.forEach { child -> GenreTreeRow(child, depth + 1, onSelect) }
        }
    }
}

/**
 * A group row's tap toggles its children; any other row's tap is passed to
 * [onSelect].
 */
private fun handleRowClick(node: GenreTreeNode, onSelect: (GenreTreeNode) -> Unit, toggle: () -> Unit) {
    // The branch depends on isGroup alone, not on whether the node has children.
    if (node.isGroup) {
        toggle() // expand/collapse children
    } else {
        onSelect(node)
    }
}
