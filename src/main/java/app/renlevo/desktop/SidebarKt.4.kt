package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.LibraryScope

/**
 * The row shows the current scope. Its menu offers playlist creation and a choice among all
 * scopes.
 */
@Composable
private fun LibraryScopePickerRow(
    scope: LibraryScope,
    expanded: Boolean,
    onScopeChange: (String) -> Unit,
    onCreatePlaylist: () -> Unit,
) {
    val colors = AppTheme.colors
    // Menu visibility is local. The row click toggles it, and dismissal or any item click closes
    // it. The `expanded` flag never affects it.
    var menuOpen by remember { mutableStateOf(false) }
    // DropdownMenu anchors to this Box, so the menu opens at the row rather than elsewhere in the
    // sidebar.
    Box {
        // The outer 6dp padding comes before clip and clickable, so the ripple is inset from the
        // sidebar edges. The inner padding comes after, so the whole padded area is clickable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp)
                .clip(RoundedCornerShape(Shapes.small))
                .clickable { menuOpen = !menuOpen }
                .padding(horizontal = Dimens.horizontal, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Filled.FilterNone,
                contentDescription = null,
                tint = colors.primaryText,
                modifier = Modifier.size(16.dp),
            )
            Text(
                "Libraries",
                color = colors.primaryText,
                style = if (expanded) AppTypography.labelEmphasized else AppTypography.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The weighted box takes the free width, pushing the scope label and chevron to the
            // trailing edge.
            Box(Modifier.weight(1f))
            Text(
                LibraryLabels.libraryLabel(scope),
                color = colors.secondaryText(),
                style = AppTypography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                Icons.Filled.UnfoldMore,
                contentDescription = null,
                tint = colors.tertiaryText,
                modifier = Modifier.size(12.dp),
            )
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            modifier = Modifier.background(colors.menuBackground),
        ) {
            DropdownMenuItem(
                text = {
                    Text(
                        "Create playlist…",
                        color = colors.primaryText,
                        style = AppTypography.label,
                    )
                },
                onClick = {
                    menuOpen = false
                    onCreatePlaylist()
                },
            )
            // Every scope constant is listed in declaration order. The callback gets the enum
            // constant's name, not its label, so renaming a constant changes the string callers
            // receive.
            LibraryScope.entries.forEach { entry ->
                LibraryMenuRow(
                    name = LibraryLabels.libraryLabel(entry),
                    selected = scope == entry,
                    onClick = {
                        menuOpen = false
                        onScopeChange(entry.name)
                    },
                )
            }
        }
    }
}

/**
 * A selected row shows a check and emphasized text. Others show a blank gap and secondary text.
 */
@Composable
private fun LibraryMenuRow(name: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    DropdownMenuItem(
        text = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (selected) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        tint = colors.primaryText,
                        modifier = Modifier.size(16.dp),
                    )
                } else {
                    // Same 16dp as the check icon, so names stay aligned whether or not a row is
                    // selected.
                    Spacer(Modifier.size(16.dp))
                }
                Text(
                    name,
                    color = if (selected) colors.primaryText else colors.secondaryText(),
                    style = if (selected) AppTypography.labelEmphasized else AppTypography.label,
                )
            }
        },
        onClick = onClick,
    )
}
