/*
 * Compose screens that gate the app on a licence key: a full-window wall when no usable licence
 * exists, and a modal reminder while the trial runs. Each screen keeps the typed key in its own
 * remembered MutableState, which is read and written only through small accessor functions. A key
 * reaches onSubmit only when no check is running and the text is not blank. The caller owns the
 * checking flag, the error text and every callback, so these screens never validate a key
 * themselves. The wall's explanation comes from statusMessage, which reads the LicenseManager
 * state, and the reminder's headline comes from trialDaysText.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.licensing.LicenseManager
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

// The licensing wall shown in place of the app, plus the quieter reminder shown
// while the trial still runs.

// The full wall, asking for a licence key.
@Composable
fun showLicenseWall(
    licenseManager: LicenseManager,
    issuedTo: String?,
    checking: Boolean,
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onBuy: () -> Unit,
    onQuit: () -> Unit
) {
    // Colours are read once here and shared by every child, so the whole wall follows the current
    // theme.
    val colors = AppTheme.colors
    // The key text is remembered across recompositions and starts empty. It belongs to this
    // composition only, so leaving the wall and coming back starts with an empty field again.
    val keyText = remember { mutableStateOf("") }

    Box(
        modifier = Modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.Center
    ) {
        // The 460dp cap stops the text and field from stretching across a wide window, and
        // spacedBy gives every child the same gap.
        Column(
            modifier = Modifier.widthIn(max = 460.dp)
                .padding(Spacing.Dimens.cardPadding()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.columnGap())
        ) {
            Text(
                text = "RenleVo for Windows",
                color = colors.textPrimary,
                style = Typography.titleStyle()
            )

            Text(
                text = statusMessage(licenseManager, issuedTo),
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = Typography.bodyStyle()
            )

            // A test build names the licensee.
            if (issuedTo != null) {
                Text(
                    text = "This build was issued to $issuedTo.",
                    color = colors.textMuted,
                    textAlign = TextAlign.Center,
                    style = Typography.captionStyle()
                )
            }

            // The field has weight 1f, so it takes whatever width the Activate button leaves in
            // the row.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = Spacing.Dimens.rowGap()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.rowGap())
            ) {
                // This is a controlled field: it shows the state's value, and onValueChange writes
                // each edit back. Without that write, typing would never appear. The decorationBox
                // draws the placeholder and the real field together.
                BasicTextField(
                    value = readText(keyText),
                    onValueChange = { text -> onLicenceKeyChanged(keyText, text) },
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(Shapes.inputRadius()))
                        .background(colors.fieldBackground())
                        .padding(horizontal = Spacing.Dimens.columnGap(), vertical = 10.dp),
                    textStyle = Typography.bodyStyle().copy(color = colors.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.cursor()),
                    decorationBox = { innerTextField ->
                        licenceKeyPlaceholder(colors, keyText, innerTextField)
                    }
                )
                // The click handler checks checking and blankness again, even though the button is
                // disabled while checking. A key of only spaces, such as "   ", is blank and is
                // not submitted. The text is passed exactly as typed, so " abc " reaches onSubmit
                // with its spaces.
                primaryButton(
                    text = if (checking) "Checking..." else "Activate",
                    onClick = {
                        if (!checking && readText(keyText).isNotBlank()) onSubmit(readText(keyText))
                    },
                    enabled = !checking
                )
            }

            // The warning line appears only while the caller supplies a message, and it goes away
            // when errorMessage becomes null again.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = colors.warning,
                    textAlign = TextAlign.Center,
                    style = Typography.captionStyle()
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.columnGap()),
                verticalAlignment = Alignment.Top
            ) {
                // A test build offers no purchase.
                if (issuedTo == null) {
                    // Quit is always offered, so the user can leave even when no purchase is
                    // possible.
                    showSecondaryButton("Buy RenleVo", onBuy)
                }
                showSecondaryButton("Quit", onQuit)
            }
        }
    }
}

// Picks the wall's explanation from the licence state.
private fun statusMessage(licenseManager: LicenseManager, issuedTo: String?): String {
    // A test build takes precedence over any licence state. For example, an expired trial with
    // issuedTo set still shows the test-build message.
    if (issuedTo != null) return "This is a test build and needs the licence key it was sent with."
    // A KeyError supplies its own message. TrialExpired and every other state fall back to fixed
    // text.
    return when (licenseManager) {
        is LicenseManager.KeyError -> licenseManager.message()
        is LicenseManager.TrialExpired -> "Your trial has finished. Enter a key to carry on."
        else -> "Enter a licence key to carry on."
    }
}

@Composable
private fun showSecondaryButton(text: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // Padding is added after clip, background and onPress. The rounded background and the press
    // handling therefore cover the whole padded pill, not just the text.
    Modifier.clip(RoundedCornerShape(Shapes.inputRadius()))
            .background(colors.surface)
        .onPress(onClick).let { modifier ->
        Text(
            text = text,
            modifier = modifier.padding(horizontal = Spacing.Dimens.horizontalPadding(), vertical = 10.dp),
            color = colors.textSecondary,
            style = Typography.bodyStyle()
        )
    }
}

// Headline for the trial reminder.
fun trialDaysText(daysLeft: Int): String =
    if (daysLeft == 1) "1 day left in your trial" else "$daysLeft days left in your trial"

// Shown while the trial still runs; quieter than the full wall.
//
// A modal: the scrim swallows clicks so nothing behind it can be reached.
@Composable
fun showTrialReminder(
    daysLeft: Int,
    checking: Boolean,
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onBuy: () -> Unit,
    onContinue: () -> Unit
) {
    val colors = AppTheme.colors
    // This state is separate from the wall's, so a key typed in one screen does not carry over to
    // the other.
    val keyText = remember { mutableStateOf("") }

    // The box fills the window so that its 70% black scrim covers the whole app behind the centred
    // card.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).onPress { },
        contentAlignment = Alignment.Center
    ) {
        // One shape is shared by the shadow, the clip and the border, so the shadow, fill and
        // outline all follow the same corners.
        val cardShape = RoundedCornerShape(Shapes.cardRadius())
        // The card consumes its own taps.
        Column(
            modifier = Modifier.widthIn(max = 460.dp)
                    .shadow(elevation = 24.dp, shape = cardShape)
                    .clip(cardShape).background(colors.cardBackground())
                    .border(1.dp, colors.surface, cardShape)
                    .onPress { }
                .padding(Spacing.Dimens.cardPadding()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.columnGap())
        ) {
            // On the reminder the app name is a muted caption, and the days left become the title.
            Text(
                text = "RenleVo for Windows",
                color = colors.textMuted,
                style = Typography.captionStyle()
            )

            // For example, 1 gives "1 day left in your trial", 3 gives "3 days left in your
            // trial", and 0 gives "0 days left in your trial".
            Text(
                text = trialDaysText(daysLeft),
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                style = Typography.titleStyle()
            )

            Text(
                text = "Everything is unlocked. Buy RenleVo to keep using it after the trial.",
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = Typography.bodyStyle()
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = Spacing.Dimens.rowGap()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.rowGap())
            ) {
                // This field uses the same controlled pattern as the wall, but goes through the
                // trial-key accessors and placeholder.
                BasicTextField(
                    value = readTrialKey(keyText),
                    onValueChange = { text -> onTrialKeyChanged(keyText, text) },
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(Shapes.inputRadius()))
                        .background(colors.fieldBackground())
                        .padding(horizontal = Spacing.Dimens.columnGap(), vertical = 10.dp),
                    textStyle = Typography.bodyStyle().copy(color = colors.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.cursor()),
                    decorationBox = { innerTextField ->
                        trialKeyPlaceholder(colors, keyText, innerTextField)
                    }
                )
                // The same guard applies here: nothing is submitted while a check runs or while
                // the text is blank.
                primaryButton(
                    text = if (checking) "Checking..." else "Activate",
                    onClick = {
                        if (!checking && readTrialKey(keyText).isNotBlank()) onSubmit(readTrialKey(keyText))
                    },
                    enabled = !checking
                )
            }

            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = colors.warning,
                    textAlign = TextAlign.Center,
                    style = Typography.captionStyle()
                )
            }

            // Two ways out: buying, or carrying on with the trial.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.columnGap()),
                verticalAlignment = Alignment.Top
            ) {
                // The reminder has no test-build case, so Buy is always offered here, next to the
                // way back into the app.
                showSecondaryButton("Buy RenleVo", onBuy)
                showSecondaryButton("Continue Trial", onContinue)
            }
        }
    }
}

// Accessors for the remembered key text.
private fun readText(state: MutableState<String>): String = state.value

/**
 * Assigning to the state makes every composable that read it recompose, which refreshes both the
 * field and its placeholder.
 */
private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The edit is stored unchanged, with no trimming and no length limit, so the field shows exactly
 * what was typed or pasted.
 */
private fun onLicenceKeyChanged(state: MutableState<String>, value: String) {
    writeText(state, value)
}

/**
 * This is the same read as readText, kept under its own name for the reminder's field.
 */
private fun readTrialKey(state: MutableState<String>): String = state.value

private fun writeTrialKey(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This stores the reminder's edit unchanged, just as the wall's handler does.
 */
private fun onTrialKeyChanged(state: MutableState<String>, value: String) {
    writeTrialKey(state, value)
}

@Composable
private fun licenceKeyPlaceholder(
    colors: ThemeColors,
    keyText: MutableState<String>,
    innerTextField: @Composable () -> Unit
) {
    // The check uses isEmpty, not isBlank, so a single typed space already hides the placeholder.
    if (readText(keyText).isEmpty()) {
        Text(
            text = "Paste your licence key",
            color = colors.textMuted,
            style = Typography.bodyStyle()
        )
    }
    // innerTextField must be called exactly once in a decorationBox for the field to be drawn and
    // to take input, so it runs whether or not the placeholder shows.
    innerTextField()
}

@Composable
private fun trialKeyPlaceholder(
    colors: ThemeColors,
    keyText: MutableState<String>,
    innerTextField: @Composable () -> Unit
) {
    // The reminder's placeholder uses the same rule: it shows only while the key text is
    // completely empty.
    if (readTrialKey(keyText).isEmpty()) {
        Text(
            text = "Paste your licence key",
            color = colors.textMuted,
            style = Typography.bodyStyle()
        )
    }
    // The field is always drawn after the optional placeholder, so typing works whether or not the
    // placeholder is showing.
    innerTextField()
}
