package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.ThemeColors

/**
 * List order is the step order, and each entry's index is the wizard's step value; with five
 * entries the last index is 4.
 */
private val steps = listOf(
    SetupStep("Nave", "Verbinde deine Server-Instanz und melde dich an."),
    SetupStep("Dienste", "Trage die Zugangsdaten der optionalen Dienste ein."),
    SetupStep("Sensoren", "Verbinde einen Herzfrequenz-Sensor, wenn du ihn nutzen möchtest."),
    SetupStep("Discord", "Lege fest, ob RenleVo Aktivität teilt."),
    SetupStep("Abschluss", "Prüfe deine Platzhalter und schließe die Einrichtung ab."),
)

@Composable
private fun PageSubtitle(text: String) {
    Text(
        text = text,
        color = AppTheme.colors.textPrimary,
        textAlign = TextAlign.Center,
        style = Typography.subtitleStyle(),
    )
}

@Composable
private fun PageFooter(text: String) {
    Text(
        text = text,
        color = AppTheme.colors.textSecondary,
        textAlign = TextAlign.Center,
        style = Typography.footerStyle(),
    )
}

@Composable
private fun WizardCard(content: @Composable () -> Unit) {
    val c = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.cornerRadius()))
            .background(c.surface)
            .border(1.dp, c.outline, RoundedCornerShape(AppShapes.cornerRadius()))
            .padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        content()
    }
}

// Moves to the next step, or finishes the wizard on the last one.
private fun advanceStep(stepCount: Int, onFinish: () -> Unit, step: MutableIntState) {
    // Only the last index finishes. The step value stays at stepCount - 1, so another call runs
    // onFinish again.
    if (step.intValue == stepCount - 1) {
        onFinish()
    } else {
        step.intValue = step.intValue + 1
    }
}

private fun goBack(step: MutableIntState) {
    // Expects a step above 0. Nothing here stops the value from going below zero.
    step.intValue = step.intValue - 1
}

// True while focus sits on a child rather than on the element itself.
private fun updateFocusWithin(focusWithin: MutableState<Boolean>, focusState: FocusState) {
    focusWithin.value = focusState.hasFocus && !focusState.isFocused
}

private fun openFeature(onBeforeOpen: () -> Unit, onOpen: (FeatureTarget) -> Unit, target: FeatureTarget) {
    // The before-open hook always runs first, so anything it does is in place before onOpen
    // receives the target.
    onBeforeOpen()
    onOpen(target)
}

@Composable
private fun ConnectedStatus(c: ThemeColors, detail: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = c.iconTint,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Connected",
                color = c.success,
                style = Typography.labelStyle(),
            )
            // A null detail becomes an empty line, so the second text row is still laid out.
            Text(
                detail.orEmpty(),
                color = c.textSecondary,
                style = Typography.footerStyle(),
                maxLines = 1,
            )
        }
    }
}
