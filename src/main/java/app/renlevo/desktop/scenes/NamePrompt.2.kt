/*
 * Builds the app's modal prompts on FlyoutDialog and FlyoutContainer: a duplicate-handling
 * chooser, a single-name entry, a playlist details form, a confirm/cancel prompt and a one-button
 * message. Each public prompt sends a tap outside the dialog to the caller's cancel or dismiss
 * callback and reports results only through lambdas. Typed text lives in remembered local state,
 * so it clears when a prompt leaves composition and returns. The entry prompts trim text before
 * handing it on and check isEnabled inside their submit lambdas as well as on the button. Buttons
 * sit in a right-aligned FlowRow, which wraps them onto a new row when width runs out.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

// Three-button prompt shown when a transfer contains duplicates.
@Composable
fun DuplicateAddPrompt(
    title: String,
    split: PlaylistSplitter.SplitResult,
    onAdd: () -> Unit,
    onSkip: () -> Unit,
    onCancel: () -> Unit,
    subtitle: String,
) {
    // Dismissing from outside calls onCancel, so tapping away from the dialog has the same effect
    // as the Cancel button, not Skip or Transfer Anyway.
    FlyoutDialog(onDismissRequest = onCancel, content = {
        // Title and subtitle scroll; the three buttons stay pinned in a bottom bar.
        FlyoutContainer(modifier = Modifier.heightIn(max = App.MaxPromptHeight)) {
            Column(Modifier.fillMaxWidth()) {
                // weight(1f) gives this scroll area only the height left after the divider and the
                // button column are measured, so under the MaxPromptHeight cap a long subtitle
                // scrolls instead of pushing the buttons out of view.
                ScrollableColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalSpacing = 12.dp,
                ) {
                    Text(
                        text = title,
                        color = AppTheme.colors.textPrimary,
                        style = Typography.body
                    )
                    Text(
                        text = subtitle,
                        color = AppTheme.colors.textMuted,
                        style = Typography.subtitle
                    )
                }
                HorizontalDivider(color = AppTheme.colors.border)
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // Buttons map to callbacks by position: Skip Duplicates calls onSkip and
                    // Transfer Anyway calls onAdd. The tints come from the label colour at 12% and
                    // 10% alpha, so each fill is a faint wash of its own text colour.
                    DuplicateAddAction(
                        text = "Skip Duplicates",
                        textColor = AppTheme.colors.success,
                        containerColor = AppTheme.colors.success.copy(alpha = 0.12f),
                        onClick = onSkip,
                    )
                    DuplicateAddAction(
                        text = "Transfer Anyway",
                        textColor = AppTheme.colors.warning,
                        containerColor = AppTheme.colors.warning.copy(alpha = 0.10f),
                        onClick = onAdd,
                    )
                    // Cancel calls the same onCancel as outside dismissal. The Column above passes
                    // no spacing, so the three buttons are separated only by their own inner
                    // padding.
                    DuplicateAddAction(
                        text = "Cancel",
                        textColor = AppTheme.colors.textMuted,
                        containerColor = AppTheme.colors.surfaceVariant,
                        onClick = onCancel,
                    )
                }
            }
        }
    })
}

@Composable
// Full-width rounded action button with centred text.
private fun DuplicateAddAction(
    text: String,
    containerColor: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    // Modifier order matters here: clip comes before background, so the fill is rounded. onPress
    // comes before padding, so the pressable area includes the 10dp vertical padding and not just
    // the text.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.actionCorner))
            .background(containerColor)
            .onPress(onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            style = Typography.body
        )
    }
}

/**
 * Single-line text entry that hands the trimmed text to onSubmit on either the confirm button or
 * the keyboard action. onCancel handles both the cancel button and outside dismissal.
 */
@Composable
fun NamePrompt(
    title: String,
    subtitle: String,
    hint: String,
    confirmLabel: String,
    cancelLabel: String,
    isEnabled: Boolean,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // remember has no key, so the text survives recomposition but is not cleared when title, hint
    // or other arguments change while the prompt stays shown.
    var text by remember { mutableStateOf("") }
    // Trimming happens at submit time, so "  Road Trip " arrives as "Road Trip". Input of only
    // spaces arrives as an empty string when isEnabled is true. The isEnabled check here also
    // gates the IME path, which never goes through the button's enabled flag.
    val submit = { if (isEnabled) onSubmit(text.trim()) }
    FlyoutDialog(
        onDismissRequest = onCancel,
        content = {
            FlyoutContainer(
                modifier = Modifier.then(App.MaxPromptWidth),
                paddingValues = PaddingValues(20.dp),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = title,
                        color = AppTheme.colors.textPrimary,
                        style = Typography.title
                    )
                    Text(
                        text = subtitle,
                        color = AppTheme.colors.textMuted,
                        style = Typography.subtitle
                    )
                    // Rounded text-entry pill.

                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(42.dp)
                            .clip(RoundedCornerShape(21.dp))
                            .background(AppTheme.colors.surfaceVariant)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The 21dp corner radius is half the 42dp height, so the box ends are full
                        // semicircles. The keyboard action routes to the same submit lambda as the
                        // confirm button, so both paths share the trim and the isEnabled check.
                        DrawBasicTextInput(
                            value = text,
                            onValueChange = { text = it },
                            onImeAction = { submit() },
                            // Focuses the field only after the fly-out settles.
                            focusRequester = rememberPanelFocusRequester(),
                            textStyle = Typography.body.copy(color = AppTheme.colors.textPrimary),
                        )

                        // The hint is drawn after the input in the same Box, so it overlays the
                        // input at the CenterStart position. Any character, even a single space,
                        // hides it, because the test is on the untrimmed text.
                        if (text.isEmpty()) {
                            Text(
                                text = hint,
                                color = AppTheme.colors.textMuted,
                                style = Typography.body,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    // Arrangement.End right-aligns the buttons with Cancel first, left of the
                    // confirm button. If the row is too narrow, the confirm button wraps below
                    // with 4dp between rows.
                    FlowRow(
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        DialogButton(
                            label = cancelLabel,
                            textColor = AppTheme.colors.textMuted,
                            containerColor = Color.Transparent,
                            onClick = onCancel,
                        )
                        // The disabled look needs both the textDisabled colour and enabled =
                        // isEnabled. submit repeats the check, so a click that still gets through
                        // does nothing.
                        DialogButton(
                            label = confirmLabel,
                            textColor = if (isEnabled) AppTheme.colors.textPrimary else AppTheme.colors.textDisabled,
                            containerColor = AppTheme.colors.surfaceVariant,
                            enabled = isEnabled,
                            onClick = submit,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Collects a title, a description and a public flag, all local and empty or false at first.
 * onDismiss handles both Cancel and outside dismissal.
 */
@Composable
fun PlaylistDetailsPrompt(
    title: String,
    nameLabel: String,
    descriptionLabel: String,
    submitLabel: String,
    isEnabled: Boolean,
    onSubmit: (title: String, description: String, isPublic: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var playlistTitle by remember { mutableStateOf("") }
    var playlistDescription by remember { mutableStateOf("") }
    // The public flag starts false, so the playlist is private unless the box is ticked.
    var isPublic by remember { mutableStateOf(false) }
    FlyoutDialog(
        onDismissRequest = onDismiss,
        content = {
            FlyoutContainer(modifier = Modifier.then(App.MaxPromptWidth)) {
                Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = title,
                        color = AppTheme.colors.textPrimary,
                        style = Typography.title
                    )
                    Text(
                        text = nameLabel,
                        color = AppTheme.colors.textMuted,
                        style = Typography.label,
                    )
                    // onImeAction is a no-op, so the keyboard's action on the title field neither
                    // submits nor moves focus to the description.
                    PillTextField(
                        value = playlistTitle,
                        onValueChange = { playlistTitle = it },
                        placeholder = nameLabel,
                        size = Typography.body,
                        onImeAction = {},
                        caretColor = AppTheme.colors.textPrimary,
                        // Same delayed focus as NamePrompt.
                        focusRequester = rememberPanelFocusRequester(),
                    )
                    Text(
                        text = descriptionLabel,
                        color = AppTheme.colors.textMuted,
                        style = Typography.label,
                    )
                    PillTextField(
                        value = playlistDescription,
                        onValueChange = { playlistDescription = it },
                        placeholder = descriptionLabel,
                        size = Typography.body,
                        caretColor = AppTheme.colors.textPrimary,
                    )
                    // Only the Checkbox toggles isPublic; the "Public" Text has no click handler,
                    // so tapping the label does nothing.
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Checkbox(
                            checked = isPublic,
                            onCheckedChange = { isPublic = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = AppTheme.colors.textPrimary,
                                uncheckedColor = AppTheme.colors.textMuted,
                                checkmarkColor = AppTheme.colors.background,
                            ),
                        )
                        Text(
                            text = "Public",
                            color = AppTheme.colors.textMuted,
                            style = Typography.subtitle
                        )
                    }
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        DialogButton(
                            "Cancel",
                            AppTheme.colors.textMuted,
                            Color.Transparent,
                            onClick = onDismiss
                        )
                        DialogButton(
                            submitLabel,
                            if (isEnabled) AppTheme.colors.textPrimary else AppTheme.colors.textDisabled,
                            AppTheme.colors.surfaceVariant,
                            isEnabled,
                        ) {
                            // Both strings are trimmed independently, so an empty or all-space
                            // description arrives as "" alongside a valid title. As in NamePrompt,
                            // the isEnabled check guards the click even when the button's own
                            // state lets it through.
                            if (isEnabled) {
                                onSubmit(
                                    playlistTitle.trim(),
                                    playlistDescription.trim(),
                                    isPublic,
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

// Labelled text field whose focus is driven by the caller's requester.
@Composable
private fun drawFocusedField(
    label: String,
    onValueChange: (String) -> Unit,
    value: String,
    onDone: () -> Unit,
    focusRequester: FocusRequester
) {
    // Stacks a label over a fixed 40dp input box with 4dp between them. Text changes and focus
    // come from the caller, so the field keeps no state of its own.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label,
            style = Typography.body,
        )

        Box(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(AppTheme.colors.surfaceElevated, RoundedCornerShape(AppShapes.chip))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // background with a shape draws a rounded fill without clipping the content. The
            // keyboard action calls onDone, so focus moves or submission happen wherever the
            // caller's lambda sends them.
            DrawBasicTextInput(
                value = value,
                onValueChange = onValueChange,
                onImeAction = { onDone() },
                focusRequester = focusRequester,
                textStyle = Typography.body.copy(AppTheme.colors.textPrimary)
            )
        }
    }
}

/**
 * Cancel and outside dismissal use separate callbacks: the Cancel button calls onCancel, while
 * tapping outside calls onDismiss, so callers can treat them differently or pass the same lambda.
 * Unlike NamePrompt, the confirm click goes straight to onConfirm with no isEnabled check of its
 * own.
 */
@Composable
fun ConfirmPrompt(
    title: String,
    message: String,
    detail: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    confirmLabel: String,
    onDismiss: () -> Unit,
    cancelLabel: String,
    isEnabled: Boolean = true
) {
    FlyoutDialog(
        onDismissRequest = onDismiss,
        content = {
            FlyoutContainer(
                modifier = Modifier
                    .then(App.MaxPromptWidth)
                    .heightIn(max = App.MaxPromptHeight),
                paddingValues = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
            ) {
                // Because verticalScroll wraps both the text and the button row under the
                // MaxPromptHeight cap, the buttons scroll away with long content rather than
                // staying pinned as they do in DuplicateAddPrompt.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Title, message and optional detail stacked.
                        Text(
                            text = title,
                            color = AppTheme.colors.textPrimary,
                            style = Typography.title,
                        )
                        Text(
                            text = message,
                            color = AppTheme.colors.textMuted,
                            style = Typography.subtitle,
                        )
                        // spacedBy inserts gaps only between children that exist, so skipping an
                        // empty detail also drops its 8dp gap rather than leaving a blank line.
                        if (detail.isNotEmpty()) {
                            Text(
                                text = detail,
                                color = AppTheme.colors.textMuted,
                                style = Typography.label,
                            )
                        }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        DialogButton(
                            label = cancelLabel,
                            textColor = AppTheme.colors.textMuted,
                            // Transparent, like NamePrompt's cancel.
                            containerColor = Color.Transparent,
                            onClick = onCancel,
                        )
                        DialogButton(
                            label = confirmLabel,
                            textColor = if (isEnabled) AppTheme.colors.textPrimary else AppTheme.colors.textDisabled,
                            containerColor = AppTheme.colors.surfaceVariant,
                            enabled = isEnabled,
                            onClick = onConfirm,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Shows a title and a message with a single OK button. Both OK and outside dismissal call
 * onDismiss, so there is no way to answer other than closing.
 */
@Composable
fun MessagePrompt(
    title: String,
    message: String,
    onDismiss: () -> Unit
) {
    FlyoutDialog(
        onDismissRequest = onDismiss,
        content = {
            FlyoutContainer(
                modifier = Modifier.then(App.MaxPromptWidth),
                paddingValues = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Column(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = title,
                            color = AppTheme.colors.textPrimary,
                            style = Typography.title,
                        )
                        Text(
                            text = message,
                            color = AppTheme.colors.textMuted,
                            style = Typography.subtitle,
                        )
                    }
                    // The outer Column sets no spacing or horizontal alignment, so OK sits
                    // directly under the text block at the start edge, not right-aligned like the
                    // FlowRow buttons in the other prompts.
                    DialogButton(
                        label = "OK",
                        textColor = AppTheme.colors.textPrimary,
                        containerColor = Color.Transparent,
                        onClick = onDismiss,
                    )
                }
            }
        },
    )
}
