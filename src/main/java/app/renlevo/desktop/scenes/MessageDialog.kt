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
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.PrimaryButton
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

@Composable
fun PlaylistDetailsPrompt(
    title: String,
    subtitle: String,
    defaultName: String = "",
    defaultDescription: String = "",
    defaultFlag: Boolean = false,
    onSubmit: (String, String, Boolean) -> Unit,
    onCancel: () -> Unit
) {
    val colors = AppTheme.colors
    // remember has no keys, so the defaults seed the fields only on first composition. Later
    // changes to defaultName, defaultDescription or defaultFlag are ignored.
    val title_text = remember { mutableStateOf(defaultName) }
    val subtitle_text = remember { mutableStateOf(defaultDescription) }
    val flag_state = remember { mutableStateOf(defaultFlag) }
    val focus = remember { FocusRequester() }
    // A name of only spaces counts as empty. For example, "  " trims to "" and blocks submitting,
    // and " Mix " is sent as "Mix".
    val is_submit = title_text.value.trim().isNotEmpty()
    // Keyed on is_submit so the guard is rebuilt whenever validity flips. The text and flag are
    // read when the lambda runs, so the latest edits are sent even without a rebuild.
    val submit = remember(is_submit, onSubmit) {
        { if (is_submit) onSubmit(title_text.value.trim(), subtitle_text.value.trim(), flag_state.value) }
    }

    // Tapping anywhere on the dim backdrop cancels and drops any edits.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = .5f)).onPress(onCancel),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(420.dp)
                .shadow(24.dp, RoundedCornerShape(Shapes.large))
                .clip(RoundedCornerShape(Shapes.large))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(Shapes.large))
                // Swallows clicks on the card so they don't reach the dismissing backdrop.
                .onPress { }
                .padding(Spacing.Dimens.horizontalPadding()),
            verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.columnGap()),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = title, color = colors.primary, style = Typography.titleStyle())
            // Only this field gets the FocusRequester, so the name field is the one focused when
            // the dialog opens.
            drawFocusedField(title_text.value, { title_text.value = it }, "Playlist name", submit, focus)
            drawFocusedField(subtitle_text.value, { subtitle_text.value = it }, "Comment (optional)", submit)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Public", color = colors.primary, style = Typography.bodyStyle())
                Box(modifier = Modifier.weight(1f))
                Switch(
                    checked = flag_state.value,
                    onCheckedChange = { flag_state.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.onPrimaryContainer,
                        checkedTrackColor = colors.primaryContainer,
                        uncheckedThumbColor = colors.secondary,
                        uncheckedTrackColor = colors.border
                    )
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.rowGap(), Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel does not check validity, so it always calls onCancel.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Shapes.small))
                        .background(colors.border)
                        .onPress(onCancel)
                        .padding(horizontal = Spacing.Dimens.horizontalPadding(), vertical = 10.dp)
                ) {
                    Text(text = "Cancel", color = colors.primary, style = Typography.labelStyle())
                }
                PrimaryButton(subtitle, submit, is_submit)
            }
        }
    }

    // Runs once, after the first composition has attached focus to the name field. It does not
    // refocus on later recompositions.
    LaunchedEffect(Unit) { focus.requestFocus() }
}
