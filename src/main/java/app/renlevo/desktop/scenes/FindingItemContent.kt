/*
 * Renders one entry of a lazy list of findings. It casts the item at the given index to a finding
 * and passes it to showFinding, along with the captured flags and callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

/** Item content lambda — delegates to showFinding() method */
class FindingItemContent(
    private val items: kotlin.collections.List<Any?>,
    private val viewModel: LibraryDoctorViewModel,
    private val albumId: String?,
    private val enabled: Boolean,
    private val rowContent: (@Composable (Any?, Any?) -> Unit)?,
    private val onAction: ((app.renlevo.android.model.librarydoctor.LibraryDoctorFinding) -> Unit)?,
    private val onSelect: ((app.renlevo.android.model.librarydoctor.LibraryDoctorFinding) -> Unit)?,
    private val onDismiss: (() -> Unit)?
) {
    @Composable
    fun composeItem(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) = run {
        // A row is selected only when albumId is set and the finding's albumIds contains it; a
        // null albumId leaves every row unselected. An item that is not a finding throws
        // ClassCastException at the cast.
        showFinding(
            viewModel = viewModel,
            finding = items[index] as app.renlevo.android.model.librarydoctor.LibraryDoctorFinding,
            selected = if (albumId != null) (items[index] as app.renlevo.android.model.librarydoctor.LibraryDoctorFinding).albumIds.contains(albumId) else false,
            enabled = enabled,
            rowContent = rowContent,
            onAction = onAction,
            onSelect = onSelect,
            onDismiss = onDismiss
        )
    }
}
