/*
 * Renders a modal settings sheet: a dimmed backdrop covering the parent, with a centered rounded
 * card that holds a title, an optional subtitle and the caller's content. A press on the backdrop
 * calls onDismiss, while the card swallows its own presses, so only presses outside it dismiss.
 * The glyph value decides whether dismissal is also offered by a close icon beside the title or by
 * a Done button in a footer. The sheet keeps no visibility state, so hiding it is left to the
 * caller's onDismiss.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/** What closes a [SettingsSheet]: a Done bar under the content, or a close icon in the header. */
enum class SheetGlyph { DoneBar, HeaderGlyph }

@Composable
fun SettingsSheet(
    title: String,
    onDismiss: () -> Unit,
    width: Dp = 560.dp,
    subtitle: String? = null,
    glyph: SheetGlyph = SheetGlyph.DoneBar,
    content: @Composable () -> Unit,
) {
    val colors = AppTheme.colors
    // The backdrop is 50% black over the whole parent area, and any press on it reaches onDismiss.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card's width is fixed by the width argument, and its height is capped at 640dp. The
        // shadow comes before the clip so it is drawn outside the rounded shape, and the border
        // comes after the background so it is painted on top.
        Column(
            modifier = Modifier
                .width(width)
                .heightIn(max = 640.dp)
                .shadow(24.dp, RoundedCornerShape(Shapes.radiusLarge))
                .clip(RoundedCornerShape(Shapes.radiusLarge))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(Shapes.radiusLarge))
                // Swallows presses so they don't reach the dismissing backdrop
                .onPress { },
        ) {
            // With weight(1f, fill = false), this column shrinks to fit short content but never
            // takes more than the space left beside the Done bar. For example, with 800dp of
            // content under the 640dp cap, the footer keeps its height and the remainder scrolls.
            // The padding sits inside the scroll, so it scrolls along with the content.
            Column(
                modifier = Modifier.weight(1f, fill = false).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(Spacing.large),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(title, style = Typography.heading, color = colors.textPrimary)
                        if (subtitle != null) {
                            Text(subtitle, style = Typography.caption, color = colors.textSecondary)
                        }
                    }
                    // In HeaderGlyph mode, the spacer pushes the close icon to the right edge of
                    // the title row.
                    if (glyph == SheetGlyph.HeaderGlyph) {
                        Spacer(Modifier.weight(1f))
                        Icon(
                            Icons.Filled.Cancel, "Close",
                            modifier = Modifier.size(22.dp).onPress(onDismiss), tint = colors.textSecondary,
                        )
                    }
                }
                // Caller content shares the header's column, so it gets the same Spacing.medium
                // gaps and scrolls together with the title.
                content()
            }
            // The footer sits outside the scrolling column, so it stays visible below the divider
            // however long the content is.
            if (glyph == SheetGlyph.DoneBar) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(Spacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(Shapes.radiusSmall))
                            .background(colors.accent)
                            .onPress(onDismiss)
                            .padding(horizontal = Spacing.large, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Text("Done", style = Typography.label, color = colors.onAccent) }
                }
            }
        }
    }
}
