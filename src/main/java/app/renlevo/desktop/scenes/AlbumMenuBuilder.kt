package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Spacing

object AlbumMenuBuilder {
    /**
     * The Doctor icon.
     */
    @JvmStatic
    fun monitorHeartIcon(): ImageVector = Icons.Filled.MonitorHeart

    /**
     * Uppercase section title above a rounded, bordered card holding [content].
     */
    @JvmStatic
    @Composable
    fun doctorSection(title: String, content: @Composable () -> Unit) {
        val colors = AppTheme.colors
        // Kotlin's uppercase() ignores the system locale, so the title renders the same
        // everywhere.
        val uppercaseTitle = title.uppercase()
        val labelStyle = AppTypography.sectionLabel()

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap)
        ) {
            Text(text = uppercaseTitle, style = labelStyle, color = colors.labelText())
            // Modifier order matters: clip precedes background so the fill follows the rounded
            // corners, the border reuses the same shape so its outline matches, and padding comes
            // last so children sit inside the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                    .background(colors.cardBackground())
                    .border(1.dp, colors.cardBorder(), RoundedCornerShape(AppShapes.cornerRadius()))
                    .padding(Spacing.cardPadding()),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardPadding()),
                horizontalAlignment = Alignment.Start
            ) {
                // Children are separated by the card padding; empty content still draws a padded
                // empty card.
                content()
            }
        }
    }
    
}
