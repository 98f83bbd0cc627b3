/*
 * Turns a Boolean callback into a call on the view model's write gate that sets one review item's
 * selected flag by id.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctor
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

/** Per-track selection toggle. */
class ItemSelectionToggle(
    private val viewModel: LibraryDoctorViewModel,
    private val item: LibraryDoctor.ReviewItem,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        viewModel.writeGate.setSelected(item.id, selected)
    }
}
