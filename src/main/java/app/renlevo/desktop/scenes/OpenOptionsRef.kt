/*
 * Exposes the view model's openOptions as a no-argument callback, so it can be passed wherever ()
 * -> Unit is expected.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

/** Method reference: viewModel::openOptions */
class OpenOptionsRef(
    private val receiver: LibraryDoctorViewModel
) : () -> Unit {
    fun openOptionsAction() { receiver.openOptions() }
    override fun invoke() = openOptionsAction()
}
