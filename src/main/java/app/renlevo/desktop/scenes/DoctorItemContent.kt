/*
 * Renders one check item of a lazy list by position as a title line above a detail line, using
 * colors and list fixed at construction.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctor.DoctorCheckItem
import app.renlevo.desktop.Typography

class DoctorItemContent(
    private val items: List<DoctorCheckItem>,
    private val colors: ThemeColors,
) {
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item: DoctorCheckItem = items[index]
        // The 2.dp gap keeps the detail visually attached to its title.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = item.title(),
                color = colors.primaryText,
                style = Typography.titleStyle(),
            )
            // Detail uses the secondary text color and body style, so it reads as subordinate to
            // the title.
            Text(
                text = item.detail(),
                color = colors.secondaryText(),
                style = Typography.bodyStyle(),
            )
        }
    }
}
