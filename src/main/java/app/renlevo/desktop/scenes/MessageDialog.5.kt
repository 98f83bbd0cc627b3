package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

/**
 * Asks what to do when songs being added to a playlist include some already in it. Each choice is
 * handed back through its callback.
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
    // The single-song case is checked first, so one requested song always gets the singular
    // wording whether or not hasNoFresh is set. For 5 requested with 2 duplicates and 3 fresh, the
    // subtitle reads "2 already in" and the body "3 of these are new".
    val body = when {
        split.requested.size == 1 -> "This song is already in this playlist. Adding it again makes a second copy."
        split.hasNoFresh -> "Every one of these songs is already in this playlist. Adding them again makes a second copy of each."
        else -> "${split.fresh.size} of these are new. You can add just those, or add everything and keep the duplicates."
    }
    // Pressing the dimmed backdrop calls onDismiss, as the dismiss button does.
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
            Spacer(Modifier.height(Spacing.Dimens.spacing()))
            // Offered only when some songs are new, since otherwise it would add nothing.
            if (!split.hasNoFresh) {
                drawDuplicateAddAction("Add Only the New Ones", colors.border, colors.accent, onAddOnlyNew)
            }
            // Both labels call onAddAll. "Add Again" is used when every song would be a duplicate.
            drawDuplicateAddAction(
                label = if (split.hasNoFresh) "Add Again" else "Add All",
                containerColor = colors.accent,
                contentColor = colors.onAccent,
                onClick = onAddAll,
            )
            drawDuplicateAddAction(dismissLabel, colors.border, colors.textPrimary, onDismiss)
        }
    }
}
