/*
 * Lays out a row's name and subtitle as two single-line texts that end in an ellipsis when too
 * long.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.api.ListItemModel
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

/** Title + subtitle stack of a row. */
internal class TitleSubtitleColumn(
    private val model: ListItemModel,
    private val theme: ThemeColors,
    private val subtitle: String?,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        Text(
            text = model.item.name,
            style = titleStyle(Typography.rowTitle),
            color = theme.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null subtitle still emits an empty Text; highlighted kinds use the accent color
        // instead of the secondary text color.
        Text(
            text = subtitle ?: "",
            style = subtitleStyle(Typography.rowSubtitle()),
            color = if (model.kind.isHighlighted) theme.accent else theme.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
