package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/**
 * The title row of a library page: the [title] on the left and the page's [actions] (sort chip,
 * filter field, buttons) on the right, vertically centred.
 */
@Composable
fun SceneHeader(
    title: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = AppTheme.colors
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        Text(
            title,
            style = Typography.display(),
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        actions()
    }
}

/** The heading of one section inside a page ("Songs", "Found in lyrics"). */
@Composable
fun SceneSectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        style = Typography.sectionTitle(),
        color = AppTheme.colors.textPrimary,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = Spacing.large, bottom = Spacing.xs)
            .semantics { heading() },
    )
}

/**
 * A chip naming the current choice ([label]); pressing it lists [entries] (named by [labelOf])
 * with the current one checked, and choosing one reports it to [onSelect]. Sort orders and
 * categories use it.
 */
@Composable
fun <T> PopupChip(
    label: String,
    entries: List<T>,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Shapes.chip)
    MenuButton(items = { entries.map { entry -> MenuItem.ChoiceItem(labelOf(entry), labelOf(entry) == label) { onSelect(entry) } } }) {
        Row(
            modifier = Modifier
                .clip(shape)
                .background(colors.surfaceVariant)
                .border(1.dp, colors.border, shape)
                .padding(start = Spacing.medium, end = Spacing.small, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
        ) {
            Text(label, style = Typography.label, color = colors.textPrimary, maxLines = 1)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textSecondary)
        }
    }
}
