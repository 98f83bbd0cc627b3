/*
 * Turns the view model's openWorkspace call into a no-argument function, so each invocation opens
 * the workspace.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

internal class OpenWorkspaceAction(
    private val receiver: LibraryDoctorViewModel,
) : Function0<kotlin.Unit> {
    fun open() {
        receiver.openWorkspace()
    }

    override fun invoke() = open()
}
