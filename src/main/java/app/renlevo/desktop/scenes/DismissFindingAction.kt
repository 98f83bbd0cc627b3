/*
 * Binds a view model and one finding into a no-argument callback that passes the finding to the
 * scanner's dismiss when invoked.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

/** Lambda capturing finding: scanner.dismiss(finding) */
class DismissFindingAction(
    private val viewModel: LibraryDoctorViewModel,
    private val finding: LibraryDoctorFinding
) : () -> Unit {
    fun dismiss() {
        viewModel.scanner.dismiss(finding)
    }
    override fun invoke() = dismiss()
}
