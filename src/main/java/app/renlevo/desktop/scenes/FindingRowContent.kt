/*
 * Draws one skipped finding as a single row: a muted label that takes the spare width, beside an
 * Undo Skip button. The button's click handler is a DismissFindingAction, so pressing it passes
 * this finding to the scanner's dismiss.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

/** Row content lambda that uses viewModel from captured field */
class FindingRowContent(
    private val items: kotlin.collections.List<Any?>,
    private val colors: ThemeColors,
    private val viewModel: LibraryDoctorViewModel
) {
    @Composable
    fun composeRow(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) = run {
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                app.renlevo.desktop.Spacing.Dimens.rowGap()
            ),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Text(
                text = (items[index] as app.renlevo.android.model.librarydoctor.LibraryDoctorFinding).let {
                    // The artist is appended after a separator only when it is non-empty. For
                    // example, name "Intro" with artist "Band" gives "Intro · Band", and with an
                    // empty artist gives just "Intro".
                    it.name + (if (it.artist.isEmpty()) "" else " · ${it.artist}")
                },
                modifier = Modifier.weight(1f),
                color = colors.muted,
                style = app.renlevo.desktop.Typography.labelStyle()
            )
            Button(
                text = "Undo Skip",
                style = ButtonStyle.SECONDARY,
                onClick = remember(viewModel, items[index] as app.renlevo.android.model.librarydoctor.LibraryDoctorFinding) {
                    DismissFindingAction(viewModel, items[index] as app.renlevo.android.model.librarydoctor.LibraryDoctorFinding)
                }
            )
        }
    }
}
