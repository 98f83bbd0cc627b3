package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.librarydoctor.ServerConfigStore

object AlbumMenuBuilder {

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
            val notesOn = ServerConfigStore.showAlbumNotes(readStringMap(state))
            // remember keeps the same callback across recompositions, so Switch is not handed a
            // new lambda each time. A new one is built only when viewModel changes.
            val onNotesChange = remember(viewModel) { { on: Boolean -> viewModel.setShowAlbumNotes(on) } }
            Switch(checked = notesOn, onCheckedChange = onNotesChange, colors = SettingControls.switchColors())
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
            val badgesOn = ServerConfigStore.showCoverBadges(readStringMap(state))
            val onBadgesChange = remember(viewModel) { { on: Boolean -> viewModel.setShowCoverBadges(on) } }
            Switch(checked = badgesOn, onCheckedChange = onBadgesChange, colors = SettingControls.switchColors())
        }
    }
}
