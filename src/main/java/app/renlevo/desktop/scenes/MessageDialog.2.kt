package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Typography

/** Single-line text field with a placeholder label, drawn inside a bordered rounded frame. */
@Composable
private fun drawFocusedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    onImeAction: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    val colors = AppTheme.colors
    val borderShape = RoundedCornerShape(AppShapes.cornerRadius())
    // Clip comes before background so the surface fill follows the rounded corners, and padding
    // comes last so the text sits inside the border rather than under it.
    val fieldModifier = Modifier
        .fillMaxWidth()
        .clip(borderShape)
        .background(colors.surface)
        .border(1.dp, colors.outline, borderShape)
        .padding(horizontal = Dimens.horizontalPadding(), vertical = 10.dp)

    // Placeholder and text field share the top-start corner; the placeholder is composed first, so
    // the field draws over it.
    Box(modifier = fieldModifier, contentAlignment = Alignment.TopStart) {
        // Placeholder shown while nothing has been typed
        if (value.isEmpty()) {
            // Uses the same body font size as the typed text so the placeholder lines up with it.
            Text(label, color = colors.onSurfaceVariant, style = Typography.body)
        }
        // The focus requester is attached only when one is given; otherwise an empty Modifier is
        // chained.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = TextStyle(color = colors.onSurface, fontSize = Typography.body.fontSize),
            cursorBrush = SolidColor(colors.primary),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { runOnImeAction(onImeAction, this) }),
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        )
    }
}
