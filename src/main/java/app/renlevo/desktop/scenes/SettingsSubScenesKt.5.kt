package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

/**
 * The filter is set to null first, then onRetry and onComplete run, and the counter goes up by one
 * last, so both callbacks still see the count from before this click.
 */
internal fun onRetryClick(onRetry: () -> Unit, onComplete: () -> Unit, filterState: MutableState<String>, countState: MutableState<Int>) {
    setFilter(filterState, null)
    onRetry()
    onComplete()
    setCount(countState, getCount(countState) + 1)
}

internal fun clearMessage(filterState: MutableState<String>) {
    setFilter(filterState, null)
}

internal fun noOp() { }

internal fun ignoreText(text: String) { }

internal fun ignoreTexts(first: String, second: String, third: String) { }

internal fun noOpEvent() { }

/**
 * These getters and setters only read or write the given state's value and differ in name alone.
 */
internal fun getAddressValue(state: MutableState<String>): String = state.value

internal fun setAddressValue(state: MutableState<String>, value: String) { state.value = value }

internal fun getHostValue(state: MutableState<String>): String = state.value

internal fun setHostValue(state: MutableState<String>, value: String) { state.value = value }

internal fun getPortValue(state: MutableState<String>): String = state.value

internal fun setPortValue(state: MutableState<String>, value: String) { state.value = value }

@Composable
private fun CheckLabel(checking: Boolean, colors: ThemeColors, scope: RowScope) {
    // The muted colour while checking matches the disabled button state.
    Text(
        text = if (checking) "Checking..." else "Check",
        color = if (checking) colors.textMuted else colors.accent,
        style = Typography.body,
    )
}

@Composable
private fun ServerAddressContent(address: String?, colors: ThemeColors, onHomeNetwork: Boolean, onCheckAgain: () -> Unit, checking: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Active now",
            color = colors.textPrimary,
            style = Typography.body,
        )
        // The weighted spacer takes the free width, pushing the status dot and label to the row's
        // end.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(colors.activeIndicator()),
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = if (onHomeNetwork) "Home network" else "Primary",
            color = colors.textSecondary,
            style = Typography.body,
        )
    }
    subDivider()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Check again",
            color = colors.textPrimary,
            style = Typography.body,
        )
        Spacer(Modifier.weight(1f))
        // Disabled while a check is running, so a second check cannot start until the first one
        // finishes.
        TextButton(enabled = !checking, onClick = onCheckAgain) {
            CheckLabel(checking = checking, colors = colors, scope = this)
        }
    }
    // The divider sits inside this branch, so no divider is drawn when there is no address row.
    if (address != null) {
        subDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "Address",
                color = colors.textPrimary,
                style = Typography.body,
            )
            Spacer(Modifier.weight(1f))
            // On one line with a middle ellipsis, a long address keeps both its start and its end
            // visible.
            Text(
                text = address,
                color = colors.textMuted,
                style = Typography.body,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 1,
            )
        }
    }
    Text(
        text = "RenleVo uses the home-network address automatically whenever it can reach it, and falls back to the primary address everywhere else.",
        color = colors.textMuted,
        style = Typography.caption,
    )
}
