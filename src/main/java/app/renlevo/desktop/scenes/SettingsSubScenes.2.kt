package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography

// Shows nothing when the count is null; the count is grouped with the default locale's separators.
@Composable
fun SubCountRow(label: String, value: Int?, divider: Boolean = false) {
    if (value == null) return
    // The divider sits after the null check, so a hidden count leaves no stray divider behind.
    if (divider) subDivider()
    // With an English locale, 1234567 shows as "1,234,567".
    SubRow(label, "%,d".format(value))
}

// Label on the left, value on the right, the value cut to one line with an ellipsis.
@Composable
fun SubRow(label: String, value: String) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.primaryText, style = Typography.bodyStyle())
        // The weighted spacer takes all leftover width, pushing the value to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = colors.secondaryText(),
            style = Typography.bodyStyle(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
