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
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.librarydoctor.ServerConfigStore
import app.renlevo.desktop.onPress

object AlbumMenuBuilder {
    /**
     * The Doctor icon.
     */
    @JvmStatic
    fun monitorHeartIcon(): ImageVector = Icons.Filled.MonitorHeart

    /**
     * Uppercase section title above a rounded, bordered card holding [content].
     */
    @JvmStatic
    @Composable
    fun doctorSection(title: String, content: @Composable () -> Unit) {
        val colors = AppTheme.colors
        // Kotlin's uppercase() ignores the system locale, so the title renders the same
        // everywhere.
        val uppercaseTitle = title.uppercase()
        val labelStyle = AppTypography.sectionLabel()

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap)
        ) {
            Text(text = uppercaseTitle, style = labelStyle, color = colors.labelText())
            // Modifier order matters: clip precedes background so the fill follows the rounded
            // corners, the border reuses the same shape so its outline matches, and padding comes
            // last so children sit inside the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                    .background(colors.cardBackground())
                    .border(1.dp, colors.cardBorder(), RoundedCornerShape(AppShapes.cornerRadius()))
                    .padding(Spacing.cardPadding()),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardPadding()),
                horizontalAlignment = Alignment.Start
            ) {
                // Children are separated by the card padding; empty content still draws a padded
                // empty card.
                content()
            }
        }
    }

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
        val lookupState = viewModel.ignores.state.value
        val isIgnored = lookupState.isIgnored(album.id)

        return MenuItem.SubmenuItem(
            "Library Doctor",
            listOf(
                if (isIgnored) {
                    MenuItem.ToggleItem(
                        label = "Stop Ignoring This Album",
                        onClick = { viewModel.ignores.unignoreAlbum(album.id) },
                    )
                } else {
                    MenuItem.ToggleItem(
                        label = "Ignore This Album",
                        onClick = { viewModel.ignores.ignoreAlbum(album.id, album.name, album.artist ?: "") },
                    )
                },
            ),
        )
    }

    @Composable
    internal fun ShowNoteAndStethoscopeToggles(viewModel: LibraryDoctorViewModel, colors: ThemeColors, state: State<Map<String, String?>>) {
        // Toggle for the Library Doctor note on album pages.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // weight(1f) lets the text take the leftover width, so the switch keeps its natural
            // size at the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(text = "Show notes on album pages", color = colors.textPrimary, style = Typography.title)
                Text(
                    text = "The Library Doctor note at the top of an album page. Shown only with the Library Doctor unlock.",
                    color = colors.textSecondary, style = Typography.caption,
                )
            }
            // The switch holds no state of its own. Its position is recomputed from the config map
            // on every composition, so it only moves once that map changes.
            val notesOn = ServerConfigStore.showAlbumNotes(state.value)
            // remember keeps the same callback across recompositions, so Switch is not handed a
            // new lambda each time. A new one is built only when viewModel changes.
            val onNotesChange = remember(viewModel) { { on: Boolean -> viewModel.setShowAlbumNotes(on) } }
            Switch(checked = notesOn, onCheckedChange = onNotesChange, colors = SwitchDefaults.colors(checkedTrackColor = colors.primary))
        }
        // Toggle for the stethoscope badge on album covers.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(text = "Show stethoscope on album covers", color = colors.textPrimary, style = Typography.title)
                Text(
                    text = "A small stethoscope on the cover of an album the last check named. " +
                        "Off unless you turn it on. Shown only with the Library Doctor unlock.",
                    color = colors.textSecondary, style = Typography.caption,
                )
            }
            // Read the same way as the notes flag above, from the same map.
            val badgesOn = ServerConfigStore.showCoverBadges(state.value)
            val onBadgesChange = remember(viewModel) { { on: Boolean -> viewModel.setShowCoverBadges(on) } }
            Switch(checked = badgesOn, onCheckedChange = onBadgesChange, colors = SwitchDefaults.colors(checkedTrackColor = colors.primary))
        }
    }
}
