/*
 * Shows a modal name-entry dialog over a dimmed full-window backdrop, keeping the typed text in
 * local Compose state and passing its trimmed form to onSubmit. Pressing the backdrop or Cancel
 * calls onDismiss. The Done key and the confirm button share one submit lambda, so the same
 * emptiness check guards both paths. The text field is asked for focus once, when the prompt first
 * appears.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

@Composable
fun NamePrompt(
    title: String,
    confirmText: String,
    initialName: String = "",
    placeholder: String = "Playlist name",
    supportingText: String? = null,
    allowEmpty: Boolean = false,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    // Remembered without keys, so the text starts from initialName only on first composition; a
    // later change to initialName does not reset what the user typed.
    var name by remember { mutableStateOf(initialName) }
    val focus = remember { FocusRequester() }
    // Whitespace-only input counts as empty: "  " trims to "", so canSubmit is false unless
    // allowEmpty is true, in which case onSubmit may receive "".
    val canSubmit = allowEmpty || name.trim().isNotEmpty()
    // Rebuilt whenever canSubmit or onSubmit changes, so it always checks the current gate; it
    // reads name at call time and trims it, so " Rock " is submitted as "Rock". When canSubmit is
    // false, calling it does nothing.
    val submit = remember(canSubmit, onSubmit) { { if (canSubmit) onSubmit(name.trim()) } }
    // The backdrop fills the whole area in half-transparent black, and a press anywhere outside
    // the dialog dismisses it without submitting.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
            .width(360.dp)
            .shadow(24.dp, RoundedCornerShape(Shapes.dialogCorner))
            .clip(RoundedCornerShape(Shapes.dialogCorner))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(Shapes.dialogCorner))
            // Consumes clicks on the dialog so they don't reach the backdrop
            .onPress {}
            .padding(Spacing.Dimens.large()),
            verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.medium)
        ) {
            Text(title, style = Typography.title, color = colors.textPrimary)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Shapes.fieldCorner()))
                    .background(colors.fieldBackground())
                    .border(1.dp, colors.border, RoundedCornerShape(Shapes.fieldCorner()))
                    .padding(horizontal = Spacing.Dimens.small, vertical = 10.dp)
            ) {
                // The placeholder is drawn beneath the field in the same Box only while the raw
                // text is empty, so typing only spaces hides it even though that text cannot be
                // submitted.
                if (name.isEmpty()) {
                    Text(placeholder, style = Typography.body, color = colors.textSecondary)
                }
                BasicTextField(
                    value = name,
                    onValueChange = remember { { value: String -> name = value } },
                    cursorBrush = SolidColor(colors.accent),
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = Typography.body.fontSize),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = remember(submit) { { submit() } }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                )
            }
            // The caption line is added only when supportingText is non-null.
            supportingText?.let {
                Text(
                    text = it,
                    style = Typography.caption,
                    color = colors.textSecondary
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.small, Alignment.End)
            ) {
                // Cancel calls onDismiss, the same callback as the backdrop, and never calls
                // onSubmit.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Shapes.buttonCorner))
                        .background(colors.border)
                        .onPress(onDismiss)
                        .padding(horizontal = Spacing.Dimens.large(), vertical = 10.dp)
                ) {
                    Text("Cancel", style = Typography.label, color = colors.textPrimary)
                }
                // Gets the same submit lambda as the Done key, along with the canSubmit flag.
                primaryButton(confirmText, submit, canSubmit)
            }
        }
    }
    // Keyed on Unit, so it runs once per entry into composition. Effects start after composition
    // is applied, so the FocusRequester is already attached to the field when requestFocus is
    // called.
    LaunchedEffect(Unit) { focus.requestFocus() }
}
