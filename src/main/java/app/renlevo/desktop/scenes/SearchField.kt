/*
 * Provides a rounded, bordered single-line text input that shows a placeholder while it is empty,
 * plus a helper for case-insensitive substring filtering. FilterField takes its colors from
 * AppTheme and stacks the placeholder and the text field in one Box. matchesAny can be used with
 * the field's current value to decide which items stay visible.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography

private val defaultWidth = 220.dp

/**
 * The default modifier is the only place width is applied, so a caller passing its own modifier
 * must set the width itself.
 */
@Composable
fun FilterField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    width: Dp = defaultWidth,
    modifier: Modifier = Modifier.width(width)
) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(AppShapes.medium))
            .padding(horizontal = Spacing.small, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder is drawn beneath the field at the same top-start position, so it sits
        // where typed text begins.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                color = colors.mutedText(),
                style = AppTypography.bodyStyle()
            )
        }
        val base = AppTypography.bodyStyle()
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = colors.text,
                fontSize = base.fontSize
            ),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent)
        )
    }
}

/**
 * A blank or whitespace-only query matches everything, and null fields never match; e.g.
 * matchesAny(" rock ", null, "Hard Rock") trims the query to "rock" and returns true.
 */
fun matchesAny(q: String, vararg fields: String?): Boolean {
    val s = q.trim()
    if (s.isEmpty()) return true
    return fields.any { it?.contains(s, ignoreCase = true) == true }
}
