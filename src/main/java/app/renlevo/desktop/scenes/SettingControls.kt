package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.onPress
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography

/** The switch rows of the settings pages, and the switch colours every page shares. */
object SettingControls {
    /** A [label] (with an optional [subtitle] under it) and a switch at the end of the row. */
    @Composable
    fun switchRow(label: String, subtitle: String? = null, checked: Boolean, onChange: (Boolean) -> Unit) {
        val colors = AppTheme.colors
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.lineGap)) {
                Text(label, color = colors.textPrimary, style = Typography.body)
                if (subtitle != null) Text(subtitle, color = colors.textSecondary, style = Typography.caption)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.width(Spacing.itemGap()))
            Switch(
                checked = checked,
                onCheckedChange = onChange,
                colors = switchColors(),
                modifier = Modifier.semantics { contentDescription = label },
            )
        }
    }

    /** The accent thumb and track, the quiet fill for the rest of the track. */
    @Composable
    fun sliderColors(): SliderColors {
        val colors = AppTheme.colors
        return SliderDefaults.colors(
            thumbColor = colors.accent,
            activeTrackColor = colors.accent,
            inactiveTrackColor = colors.surfaceVariant,
        )
    }

    /** The accent track when on, the quiet control fill when off. */
    @Composable
    fun switchColors(): SwitchColors {
        val colors = AppTheme.colors
        return SwitchDefaults.colors(
            checkedThumbColor = colors.onAccent,
            checkedTrackColor = colors.accent,
            uncheckedThumbColor = colors.textSecondary,
            uncheckedTrackColor = colors.surfaceVariant,
            uncheckedBorderColor = colors.border,
        )
    }
}

/**
 * An accent colour as six hex digits: a row of swatches and a field for any other colour. A
 * field that does not hold six hex digits changes nothing.
 */
@Composable
fun SettingsColorRow(currentHex: String, onHexChange: (String) -> Unit) {
    val colors = AppTheme.colors
    var text by remember(currentHex) { mutableStateOf(currentHex) }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.CenterVertically) {
            for (hex in accentSwatches) {
                val selected = hex.equals(currentHex, ignoreCase = true)
                Box(
                    Modifier.size(24.dp).clip(CircleShape).background(Color(("FF$hex").toLong(16)))
                        .border(if (selected) 2.dp else 1.dp, if (selected) colors.textPrimary else colors.border, CircleShape)
                        .onPress { onHexChange(hex) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
            Text("#", color = colors.textSecondary, style = Typography.body)
            FilterField(
                value = text,
                onValueChange = { typed ->
                    text = typed.trim().removePrefix("#").take(6)
                    if (hexPattern.matches(text)) onHexChange(text.uppercase())
                },
                placeholder = "FB9C2A",
                width = 120.dp,
            )
        }
    }
}

/** Six hex digits, the form an accent colour is stored in. */
private val hexPattern = Regex("[0-9A-Fa-f]{6}")

/** The accent colours offered as swatches; the first is the default. */
private val accentSwatches = listOf("FB9C2A", "E5484D", "D6409F", "8E4EC6", "3E63DD", "0091FF", "12A594", "46A758")
