package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

@Composable
fun SetupWizardScene(
    serverName: String?,
    playbackSettings: PlaybackSettings,
    onSettingsChange: (PlaybackSettings) -> Unit,
    onFeatureSelected: (FeatureTarget) -> Unit,
    onSkip: () -> Unit,
    scrobblingContent: @Composable () -> Unit,
) {
    val colors = AppTheme.colors
    var stepIndex by remember { mutableIntStateOf(0) }
    val steps = SetupStep.entries
    val lastIndex = steps.lastIndex
    // Reads stepIndex at call time through the state delegate, so keying on lastIndex and onSkip
    // is enough. On the last step, advancing finishes through onSkip, so finishing and skipping
    // share one exit. Otherwise it moves forward one step, so stepIndex never passes lastIndex.
    val onAdvance = remember(lastIndex, onSkip) {
        {
            when {
                stepIndex >= lastIndex -> onSkip()
                else -> stepIndex += 1
            }
        }
    }
    val cardFocusRequester = remember { FocusRequester() }
    var cardIsFocused by remember { mutableStateOf(false) }
    // Refocuses the card on every step change so advance keys keep reaching it. runCatching
    // swallows the failure requestFocus raises when the requester is not yet attached.
    LaunchedEffect(stepIndex) { runCatching { cardFocusRequester.requestFocus() } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            // Intercepts pointer input aimed at the content behind the overlay.
            .pointerInput(Unit) { }
            .padding(Spacing.xl),
        contentAlignment = Alignment.Center,
    ) {
        // onFocusChanged sits before focusable, so hasFocus also turns true when a child inside
        // the card holds focus. That value gates which keys count as advance keys.
        Column(
            modifier = Modifier
                .sizeIn(maxWidth = 560.dp, maxHeight = 620.dp)
                .fillMaxSize()
                .shadow(24.dp, RoundedCornerShape(Shapes.xl))
                .clip(RoundedCornerShape(Shapes.xl))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(Shapes.xl))
                .testTag("setup-wizard-card")
                .onKeyEvent { event ->
                    if (SetupWizardKeys.isAdvanceKey(event.type, event.key, cardIsFocused)) {
                        onAdvance()
                        // Consumes the key so it does not also reach other handlers.
                        true
                    } else {
                        false
                    }
                }
                .onFocusChanged { cardIsFocused = it.hasFocus }
                .focusRequester(cardFocusRequester)
                .focusable(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Set up RenleVo",
                    style = Typography.title,
                    color = colors.textPrimary,
                )
                Spacer(Modifier.weight(1f))
                // Shown as one-based, so the first of nine steps reads "1 / 9".
                Text(
                    text = "${stepIndex + 1} / ${steps.size}",
                    style = Typography.caption,
                    color = colors.textMuted,
                )
                Spacer(Modifier.width(Spacing.md))
                Text(
                    text = "Skip",
                    modifier = Modifier.clip(RoundedCornerShape(Shapes.md))
                        .onPress(onSkip)
                        .padding(horizontal = Spacing.sm, vertical = 2.dp),
                    style = Typography.label,
                    color = colors.textSecondary,
                )
            }
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // stepIndex stays within 0..lastIndex, because Back is hidden at 0 and advancing
                // stops at lastIndex, so this index never goes out of range.
                when (steps[stepIndex]) {
                    SetupStep.WELCOME -> setupWelcomeStep(serverName)
                    SetupStep.SCROBBLING -> setupScrobblingStep(scrobblingContent)
                    SetupStep.PLAYBACK -> setupPlaybackStep(playbackSettings, onSettingsChange)
                    SetupStep.LYRICS -> setupLyricsStep(playbackSettings, onSettingsChange)
                    SetupStep.MAKE_IT_YOURS -> setupAppearanceStep(playbackSettings, onSettingsChange)
                    SetupStep.HOME_TILES -> setupHomeTilesStep(playbackSettings, onSettingsChange)
                    SetupStep.ARTISTS_AND_ALBUMS -> setupArtworkTreatmentStep(playbackSettings, onSettingsChange)
                    SetupStep.LOOK_AND_FEEL -> setupArtworkLookStep(playbackSettings, onSettingsChange)
                    SetupStep.WORTH_KNOWING_ABOUT -> setupFinaleStep { target ->
                        onSkip()
                        onFeatureSelected(target)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(Spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hidden on the first step so stepIndex cannot go below zero.
                if (stepIndex > 0) {
                    Text(
                        text = "Back",
                        modifier = Modifier.clip(RoundedCornerShape(Shapes.md))
                            .onPress { stepIndex -= 1 }
                            .padding(horizontal = Spacing.sm, vertical = 2.dp),
                        style = Typography.label,
                        color = colors.textSecondary,
                    )
                }
                Spacer(Modifier.weight(1f))
                // On the last step the label becomes "Done", and onAdvance then closes the wizard
                // instead of moving on.
                primaryButton(
                    text = if (stepIndex == lastIndex) "Done" else "Continue",
                    onClick = onAdvance,
                )
            }
        }
    }
}
