/*
 * Draws modal prompts, each as a half-opacity black backdrop filling the window with a fixed-width
 * card centred on it. A press on the backdrop runs the prompt's cancel, dismiss or confirm
 * callback, while an empty onPress on the card keeps presses on the card from reaching the
 * backdrop. PlaylistDetailsPrompt is the only prompt that holds state: a name, a comment and a
 * public switch, submitted trimmed and only when the name is not blank. ConfirmDialog,
 * MessagePrompt and DuplicateAddPrompt hold no state and route presses straight to their
 * callbacks. DuplicateAddPrompt picks its wording and buttons from a PlaylistSplitter.SplitResult,
 * and private helpers draw the shared text field and the stacked action buttons.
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
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import app.renlevo.android.model.PlaylistSplitter

/**
 * Collects a playlist name, an optional comment and a public flag, then passes the trimmed strings
 * and the flag to onSubmit. The title is shown as the heading and subtitle as the submit button's
 * label. A backdrop press or Cancel calls onCancel and submits nothing.
 */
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
    // These remember calls have no keys, so the default values only seed the first composition. If
    // the caller later passes a different defaultName or defaultDescription, the typed values are
    // kept.
    val title_text = remember { mutableStateOf(defaultName) }
    val subtitle_text = remember { mutableStateOf(defaultDescription) }
    val flag_state = remember { mutableStateOf(defaultFlag) }
    val focus = remember { FocusRequester() }
    // Recomputed on every recomposition from the current name text. A name of only spaces, such as
    // "   ", trims to empty, so it cannot be submitted.
    val is_submit = title_text.value.trim().isNotEmpty()
    // The lambda reads the state objects when it is called, so it always sends the latest text. It
    // is rebuilt only when is_submit or onSubmit changes. The guard inside it also stops Enter in
    // either field from submitting a blank name. For example, the name "  Road Trip " and the
    // comment " " give onSubmit("Road Trip", "", flag).
    val submit = remember(is_submit, onSubmit) {
        { if (is_submit) onSubmit(title_text.value.trim(), subtitle_text.value.trim(), flag_state.value) }
    }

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
            // Only the name field gets the focus requester. Pressing Done or Enter in either field
            // runs the same guarded submit.
            drawFocusedField(title_text.value, { title_text.value = it }, "Playlist name", submit, focus)
            drawFocusedField(subtitle_text.value, { subtitle_text.value = it }, "Comment (optional)", submit)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Public", color = colors.primary, style = Typography.bodyStyle())
                // The weighted empty Box takes up the free width, which pushes the switch to the
                // row's right edge.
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
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Shapes.small))
                        .background(colors.border)
                        .onPress(onCancel)
                        .padding(horizontal = Spacing.Dimens.horizontalPadding(), vertical = 10.dp)
                ) {
                    Text(text = "Cancel", color = colors.primary, style = Typography.labelStyle())
                }
                // Receives the same guarded submit and the is_submit flag. Even if the button were
                // pressed while the name is blank, the lambda would do nothing.
                primaryButton(subtitle, submit, is_submit)
            }
        }
    }

    // Runs once, after the prompt first enters composition, when the name field's focusRequester
    // modifier is already attached. This puts the cursor in the name field without a click.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

/** Single-line text field with a placeholder label, drawn inside a bordered rounded frame. */
@Composable
private fun drawFocusedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    onImeAction: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    // The frame is clipped and given a background and a one-pixel outline before the inner
    // padding, so the text sits inside the border.
    val colors = AppTheme.colors
    val borderShape = RoundedCornerShape(AppShapes.cornerRadius())
    val fieldModifier = Modifier
        .fillMaxWidth()
        .clip(borderShape)
        .background(colors.surface)
        .border(1.dp, colors.outline, borderShape)
        .padding(horizontal = Dimens.horizontalPadding(), vertical = 10.dp)

    Box(modifier = fieldModifier, contentAlignment = Alignment.TopStart) {
        // Placeholder shown while nothing has been typed
        if (value.isEmpty()) {
            Text(label, color = colors.onSurfaceVariant, style = Typography.body)
        }
        // singleLine together with ImeAction.Done makes the Done key or Enter call onImeAction
        // instead of inserting a line break.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = TextStyle(color = colors.onSurface, fontSize = Typography.body.fontSize),
            cursorBrush = SolidColor(colors.primary),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onImeAction() }),
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        )
    }
}

// Modal confirm prompt over a dimmed backdrop: title, message, a cancel action,
// an optional neutral action and a confirm action. Clicking the backdrop cancels.

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    neutralLabel: String? = null,
    onNeutral: (() -> Unit)? = null,
    cancelLabel: String = "Cancel",
    isDestructive: Boolean = true
) {
    // The caller owns all state here; every button only forwards a press to its callback.
    val colors = AppTheme.colors
    // The backdrop fills the window at half-opacity black. Any press outside the fixed 360dp card
    // calls onDismiss, the same as the cancel button.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.dialogCorner))
                .clip(RoundedCornerShape(AppShapes.dialogCorner))
                .background(colors.surface)
                .border(1.dp, colors.outline, RoundedCornerShape(AppShapes.dialogCorner))
                // The card handles its own clicks so they don't reach the backdrop.
                .onPress { }
                .padding(Dimens.contentPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.sectionGap),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = Typography.title, color = colors.textPrimary)
            Text(message, style = Typography.body, color = colors.textSecondary)
            // With spacedBy and Alignment.End, the buttons pack to the right in the order cancel,
            // optional neutral, then confirm, so confirm is always rightmost.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.buttonGap, Alignment.End),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Cancel
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.buttonCorner))
                        .background(colors.outline)
                        .onPress(onDismiss)
                        .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) { Text(cancelLabel, style = Typography.label, color = colors.textPrimary) }

                // The neutral button appears only when both neutralLabel and onNeutral are given.
                // If either one is null, it is left out and the row shows two buttons.
                if (neutralLabel != null && onNeutral != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(AppShapes.buttonCorner))
                            .background(colors.outline)
                            .onPress(onNeutral)
                            .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) { Text(neutralLabel, style = Typography.label, color = colors.accent) }
                }

                // Confirm
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.buttonCorner))
                        .background(if (isDestructive) colors.danger() else colors.primary)
                        .onPress(onConfirm)
                        .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A destructive dialog, which is the default, draws the confirm button with
                    // the danger colour and white text. Otherwise it uses the primary colour with
                    // onPrimary text.
                    Text(
                        confirmLabel,
                        style = Typography.label,
                        color = if (isDestructive) Color.White else colors.onPrimary
                    )
                }
            }
        }
    }
}

// The MessagePrompt composable draws a full-screen dimmed backdrop with a centred message card
// and an OK button.
@Composable
fun MessagePrompt(title: String, message: String, onConfirm: () -> Unit) {
    val colors = AppTheme.colors

    // Here a backdrop press calls onConfirm, the same as OK, so any press outside the card
    // acknowledges the message. The prompt has no separate dismiss path.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onConfirm),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.cardRadius()))
                .clip(RoundedCornerShape(AppShapes.cardRadius()))
                .background(colors.surface)
                .border(1.dp, colors.accent, RoundedCornerShape(AppShapes.cardRadius()))
                // Swallows clicks on the card so they don't reach the backdrop.
                .onPress { }
                .padding(Dimens.contentPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = Typography.title,
                color = colors.textPrimary,
            )
            Text(
                message,
                style = Typography.body,
                color = colors.textSecondary,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.buttonRadius))
                        .background(colors.accent)
                        .onPress(onConfirm)
                        .padding(horizontal = Dimens.contentPadding, vertical = 10.dp),
                ) {
                    // This is the only button, so onConfirm is the one outcome of the prompt
                    // whichever way it is closed.
                    Text("OK", style = Typography.button(), color = colors.onAccent)
                }
            }
        }
    }
}

/**
 * Asks what to do when songs being added to playlistName are already in it, using split to choose
 * the title, the body text and which buttons to show. onAddOnlyNew, onAddAll and onDismiss are
 * called as given and never receive the split.
 */
@Composable
fun DuplicateAddPrompt(
    playlistName: String,
    split: PlaylistSplitter.SplitResult,
    onAddOnlyNew: () -> Unit,
    onAddAll: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String = "Cancel",
) {
    val colors = AppTheme.colors
    // The wording adapts to how many songs are involved and whether any are fresh.
    val subtitle = if (split.requested.size == 1) "Already in $playlistName"
    else "${split.duplicates.size} already in $playlistName"
    // The single-song case is checked first, so for one requested song hasNoFresh does not matter.
    // For example, 3 requested songs that are all duplicates give the "Every one" text. 5
    // requested songs with 2 fresh give "2 of these are new". The title counts duplicates, such as
    // "3 already in X", except for a single song, which gets "Already in X".
    val body = when {
        split.requested.size == 1 -> "This song is already in this playlist. Adding it again makes a second copy."
        split.hasNoFresh -> "Every one of these songs is already in this playlist. Adding them again makes a second copy of each."
        else -> "${split.fresh.size} of these are new. You can add just those, or add everything and keep the duplicates."
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.width(360.dp)
                .shadow(24.dp, RoundedCornerShape(Shapes.dialogCorner))
                .clip(RoundedCornerShape(Shapes.dialogCorner))
                .background(colors.surfaceVariant)
                .border(1.dp, colors.border, RoundedCornerShape(Shapes.dialogCorner))
                .onPress { }
                .padding(Spacing.Dimens.contentPadding),
            verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.itemSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(subtitle, color = colors.textPrimary, style = Typography.title)
            Text(body, color = colors.textSecondary, style = Typography.body)
            // Adds extra space under the text on top of the column's itemSpacing, which separates
            // the message from the stacked buttons.
            Spacer(Modifier.height(Spacing.Dimens.spacing()))
            // When every song is a duplicate there is nothing new to add, so this button is
            // hidden. The main button's label then changes from "Add All" to "Add Again", but it
            // still calls onAddAll.
            if (!split.hasNoFresh) {
                drawDuplicateAddAction("Add Only the New Ones", colors.border, colors.accent, onAddOnlyNew)
            }
            drawDuplicateAddAction(
                label = if (split.hasNoFresh) "Add Again" else "Add All",
                containerColor = colors.accent,
                contentColor = colors.onAccent,
                onClick = onAddAll,
            )
            // The dismiss action is always last and uses dismissLabel. It calls the same onDismiss
            // as a backdrop press.
            drawDuplicateAddAction(dismissLabel, colors.border, colors.textPrimary, onDismiss)
        }
    }
}

/** A full-width rounded action of [DuplicateAddPrompt], its label centred. */
@Composable
private fun drawDuplicateAddAction(
    label: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // The button fills the column's width, so the actions stack as equal-width bars with their
    // labels centred. Only vertical padding is applied, because the width comes from the parent
    // column rather than from the label.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.buttonCorner))
            .background(containerColor)
            .onPress(onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = contentColor, style = Typography.label)
    }
}
