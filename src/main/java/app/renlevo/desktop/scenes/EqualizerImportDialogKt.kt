/*
 * Shows a centered, focusable popup where the user enters a preset name and pastes equalizer text,
 * then passes both to the caller's import callback. Three remembered states hold the name, the
 * pasted text and the last error message. The callback's result decides what happens next: a
 * non-null string appears as an error under the help text, and null clears it. The dialog never
 * closes itself, so the caller must stop composing it after a successful import or when onDismiss
 * fires.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography

/**
 * onImport receives the pasted text first and the preset name second, and returns null on success
 * or a message to display.
 */
@Composable
fun EqualizerImportDialog(
    onImport: (String, String) -> String?,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors;
    // These values survive recomposition but are reset to empty each time the dialog leaves
    // composition and is shown again.
    val presetName = remember { mutableStateOf("") };
    val equalizerText = remember { mutableStateOf("") };
    val errorMessage = remember { mutableStateOf<String?>(null) };

    // A focusable popup lets the text fields receive keyboard input and makes outside clicks reach
    // onDismissRequest.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // The shadow is applied before the clip so it is not cut off. Padding comes last so the
        // content sits inside the border.
        Column(
            modifier = Modifier.width(460.dp).shadow(24.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp)).background(colors.surface)
                .border(
                    width = 1.dp,
                    color = colors.border,
                    shape = RoundedCornerShape(12.dp)
                ).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Import preset",
                style = Typography.titleStyle(),
                color = colors.textPrimary
            )
            OutlinedTextField(
                value = presetName.value,
                onValueChange = { presetName.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = {
                    Text(
                        text = "Preset name",
                        color = colors.textMuted 
                    )
                }
            )
            // The field grows between 200 and 320 dp, and a monospace font keeps pasted columns of
            // filter values aligned.
            OutlinedTextField(
                value = equalizerText.value,
                onValueChange = { equalizerText.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 320.dp),
                textStyle = TextStyle(
                    color = colors.textPrimary,
                    fontFamily = FontFamily.Monospace 
                )
            )
            Text(
                text = "Paste an AutoEQ ParametricEQ file or a RenleVo preset copied as text. Shelf filters come in as shelves.",
                style = Typography.bodyStyle(),
                color = colors.textSecondary
            )
            // The message stays visible until the next Import press replaces or clears it.
            errorMessage.value?.let { message ->
                Text(
                    text = message,
                    style = Typography.bodyStyle(),
                    color = colors.textSecondary
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weighted spacer takes the free width, pushing both buttons to the right
                // edge.
                Spacer(Modifier.weight(1f))
                Button("Cancel", style = ButtonStyle.SECONDARY, onClick = onDismiss)
                // Whitespace-only text keeps Import disabled, but an empty preset name is still
                // passed through.
                Button(
                    "Import",
                    style = ButtonStyle.PRIMARY,
                    enabled = equalizerText.value.isNotBlank(),
                    onClick = {
                        errorMessage.value = onImport(equalizerText.value, presetName.value);
                    }
                )
            }
        }
    }
}
