/*
 * Shows a centered, scrolling modal panel over a dimmed backdrop that lists acknowledgement
 * entries and closes through a single onDismiss callback. The sheet composable owns focus and key
 * handling. It lays out a fixed title, an intro paragraph, one card per entry from
 * AcknowledgementSource.all(), and a footer holding the Close button. Each card receives the
 * optional URL callback unchanged, so the caller decides link behaviour once for every card.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * Modal sheet listing the third-party components bundled with the app, each rendered from
 * [AcknowledgementSource] (name, URL, author, license, version). Dismissed on Escape, a click
 * on the backdrop or the Close button.
 */
@Composable
fun AcknowledgementsSheet(onOpenUrl: ((String) -> Unit)?, onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    val focus = remember { FocusRequester() }
    // Focus is requested once after the first composition so the Escape handler below gets key
    // events without a click first. If the request throws, the error is dropped and the sheet
    // still appears, just without keyboard focus.
    LaunchedEffect(Unit) { try { focus.requestFocus() } catch (_: Throwable) {} }
    // The backdrop is black at 50% alpha and covers the whole window.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .focusRequester(focus).focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) { onDismiss(); true } else false
            }.onPress(onDismiss), contentAlignment = Alignment.Center,
    ) {
        // The panel is 640 dp wide and takes 86% of the available height, so an 800 dp window
        // gives 688 dp. Shadow comes before clip, so the shadow is drawn outside the rounded edge
        // instead of being cut off.
        Column(
            modifier = Modifier.width(640.dp).fillMaxHeight(0.86f)
                .shadow(24.dp, RoundedCornerShape(Shapes.xl))
                .clip(RoundedCornerShape(Shapes.xl)).background(colors.surface)
                .border(1.dp, colors.outline, RoundedCornerShape(Shapes.xl)).onPress { /* no dismiss on body */ },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Weight 1 gives the list all the height left after the divider and footer, so a long
            // list scrolls while the Close row stays at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(Spacing.Dimens.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.lg),
            ) {
                item { Text("Acknowledgements", style = Typography.title, color = colors.textPrimary) }
                item {
                    Text(
                        "These open-source components ship inside RenleVo. We reproduce their " +
                            "license notices here as required.",
                        style = Typography.body, color = colors.textSecondary,
                    )
                }
                // Entries are keyed by name, so the names returned by all() must be unique,
                // because Compose rejects duplicate keys in a lazy list.
                items(AcknowledgementSource.all(), key = { it.name }) { ack ->
                    AcknowledgementCard(ack, onOpenUrl)
                }
            }
            // A 1 dp line in the outline color separates the list from the footer.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.outline))
            Row(
                modifier = Modifier.fillMaxWidth().padding(Spacing.Dimens.md),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted spacer takes all free width and pushes Close to the right edge,
                // even though the row arranges from the start.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(Shapes.md)).background(colors.outline).onPress(onDismiss)
                        .padding(horizontal = Spacing.Dimens.lg, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text("Close", style = Typography.label, color = colors.textPrimary)
                }
            }
        }
    }
}

/** The URL is only clickable when [onOpenUrl] is given. */
@Composable private fun AcknowledgementCard(item: AcknowledgementItem, onOpenUrl: ((String) -> Unit)?) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.lg)).background(colors.surfaceVariant).padding(Spacing.Dimens.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.xs),
    ) {
        Text(item.name, style = Typography.label, color = colors.textPrimary)
        // Without a callback the URL uses the muted color and gets no press handler, so it reads
        // as plain text.
        Text(item.url, style = Typography.body,
            color = if (onOpenUrl != null) colors.accent else colors.textMuted,
            modifier = if (onOpenUrl != null) Modifier.onPress { onOpenUrl(item.url) } else Modifier)
        Text(item.author, style = Typography.body, color = colors.textSecondary)
        Text(item.license, style = Typography.body, color = colors.textSecondary)
        // The version uses the body style with a monospace font, which sets it apart from the
        // other fields.
        Text(item.version, style = Typography.body.copy(fontFamily = FontFamily.Monospace), color = colors.textPrimary)
    }
}
