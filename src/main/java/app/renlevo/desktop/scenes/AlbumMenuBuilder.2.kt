package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.onPress
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

object AlbumMenuBuilder {

    // A purchase entry with an optional tap target (shown with a chevron) and an optional open button.
    @Composable
    private fun PurchaseRow(
        icon: ImageVector,
        title: String,
        subtitle: String,
        status: String,
        onRowClick: (() -> Unit)?,
        onOpen: (() -> Unit)?,
    ) {
        val colors = AppTheme.colors
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
        ) {
            // The inner row takes the leftover width, so the status text and Open button keep
            // their natural size at the end. The press handler sits only on this inner row, so
            // tapping the status or the Open button never fires onRowClick.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
                modifier = Modifier
                    .weight(1f)
                    .then(if (onRowClick != null) Modifier.onPress(onRowClick) else Modifier),
            ) {
                // The icon has no content description; the title text next to it carries the
                // meaning.
                Icon(icon, null, Modifier.size(20.dp), tint = colors.accent)
                // Weighting the text column lets long titles give up space instead of pushing the
                // chevron out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(title, style = Typography.titleStyle(), color = colors.primaryText)
                    Text(subtitle, style = Typography.captionStyle(), color = colors.secondaryText())
                }
                // The chevron appears only when the row can be tapped.
                if (onRowClick != null) {
                    Icon(
                        Icons.Default.ChevronRight,
                        null,
                        Modifier.size(16.dp),
                        tint = colors.secondaryText(),
                    )
                }
            }
            Text(
                status,
                style = Typography.captionStyle(),
                color = colors.tertiaryText,
            )
            onOpen?.let {
                Button(
                    "Open",
                    style = ButtonStyle.SECONDARY,
                    onClick = it,
                )
            }
        }
    }

    /** Library Doctor submenu for an album. */
    fun libraryDoctorMenu(album: Album): MenuItem? {
        // Returns null when no Library Doctor view model is available, so callers can leave this
        // submenu out.
        val viewModel = LibraryDoctorViewModel.current() ?: return null
        // The ignore state is read once here, so the toggle label matches the state at the moment
        // the menu is built.
        val lookupState = viewModel.scanner.lookupState().value
        val isIgnored = lookupState.isIgnored(album.id)

        return MenuItem.SubmenuItem(
            "Library Doctor",
            listOf(
                if (isIgnored) {
                    MenuItem.ToggleItem(
                        label = "Stop Ignoring This Album",
                        onClick = { unignoreAlbum(viewModel, album) },
                    )
                } else {
                    MenuItem.ToggleItem(
                        label = "Ignore This Album",
                        onClick = { ignoreAlbumWithDetails(viewModel, album) },
                    )
                },
            ),
        )
    }
}
