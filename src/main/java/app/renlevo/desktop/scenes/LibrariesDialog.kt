/*
 * Shows a modal overlay for choosing which music folders from a LibraryState are in scope. The
 * dialog holds no selection of its own: it reads state.isAll and state.isSelected for each folder,
 * and it reports presses through onToggleFolder or onAllLibrariesClick. The caller must therefore
 * supply an updated LibraryState before any checkmark can change. onShown fires when the dialog
 * enters composition, and the backdrop, the close icon and the Done button all call onDismiss.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.LibraryState
import app.renlevo.android.model.MusicFolder
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress

@Composable
fun LibrariesDialog(
    state: LibraryState,
    onToggleFolder: (String) -> Unit,
    onAllLibrariesClick: () -> Unit,
    onShown: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = app.renlevo.desktop.AppTheme.colors
    // Keyed on Unit, so onShown runs once each time the dialog enters composition, not on every
    // recomposition; hiding and showing the dialog again fires it again.
    LaunchedEffect(Unit) { onShown() }
    // Full-screen dimmed backdrop; a press that lands outside the card reaches this handler and
    // dismisses the dialog.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        val dialogShape = RoundedCornerShape(Shapes.dialogRadius())
        // Shadow comes before clip so the clip does not cut the shadow off, and clip comes before
        // background so the fill gets the rounded corners; the card is 460dp wide and grows to at
        // most 480dp tall.
        Column(
            Modifier
                .width(460.dp)
                .heightIn(max = 480.dp)
                .shadow(24.dp, dialogShape)
                .clip(dialogShape)
                .background(colors.dialogBackground())
                .border(1.dp, colors.border, dialogShape)
                // Swallows presses so they do not reach the dismissing backdrop
                .onPress {}
                .padding(Spacing.Dimens.contentPadding),
            verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.sectionGap),
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Libraries",
                    color = colors.textPrimary,
                    style = Typography.title
                )
                // Weighted empty box takes the spare width and pushes the close icon to the
                // trailing edge.
                Box(Modifier.weight(1f))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(Shapes.controlRadius()))
                        .onPress(onDismiss)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Icon(
                        Icons.Default.Close,
                        "Close",
                        Modifier.size(18.dp),
                        colors.iconTint
                    )
                }
            }
            Text(
                "Scope RenleVo to a subset of your server's music folders. The selection applies to every shelf, grid, and search across the app.",
                color = colors.textSecondary,
                style = Typography.body
            )
            Divider()
            // Rows
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The enclosing column takes only leftover height (weight with fill = false) and
                // scrolls, so a short list shrinks to fit while a long one scrolls under the fixed
                // header and footer; this row shows a check when state.isAll is true.
                LibraryToggleRow(
                    "All Libraries",
                    Icons.Default.LibraryBooks,
                    state.isAll,
                    onAllLibrariesClick
                )
                // Wrapping the divider in vertical padding puts 4dp of space above and below it.
                Box(Modifier.padding(vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                    Divider()
                }
                // One row per entry of state.folders, in list order; an empty list leaves only the
                // All Libraries row.
                for (folder: MusicFolder in state.folders) {
                    LibraryToggleRow(
                        folder.name,
                        Icons.Default.Folder,
                        state.isSelected(folder.id)
                    ) {
                        // Passes the folder id rather than its name, so two folders with the same
                        // name still toggle separately.
                        onToggleFolder(folder.id)
                    }
                }
            }
            // Footer
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End
            ) {
                // Done only dismisses; each toggle has already been reported through its callback,
                // so there is no separate confirm step.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(Shapes.controlRadius()))
                        .background(colors.buttonBackground)
                        .onPress(onDismiss)
                        .padding(horizontal = Spacing.Dimens.contentPadding, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text("Done", color = colors.buttonText(), style = Typography.button())
                }
            }
        }
    }
}

/**
 * One full-width pressable row: a leading icon, the label, and a trailing check that appears only
 * when selected is true.
 */
@Composable
private fun LibraryToggleRow(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = app.renlevo.desktop.AppTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Shapes.controlRadius()))
            .onPress(onClick)
            .padding(horizontal = Spacing.Dimens.itemGap, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.itemGap)
    ) {
        // A null content description marks the icon as decorative, since the label beside it
        // carries the meaning.
        Icon(
            icon,
            null,
            Modifier.size(18.dp),
            colors.iconTint
        )
        Text(
            label,
            color = colors.textPrimary,
            style = Typography.label
        )
        // Spacer pushes the check to the trailing edge, so the icon and label keep their position
        // whether or not the row is selected.
        Box(Modifier.weight(1f))
        if (selected) {
            Icon(
                Icons.Default.Check,
                null,
                Modifier.size(14.dp),
                colors.checkTint()
            )
        }
    }
}

/**
 * Draws a full-width 1dp line in the theme border colour.
 */
@Composable
private fun Divider() {
    val colors = app.renlevo.desktop.AppTheme.colors
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.border)
    )
}
