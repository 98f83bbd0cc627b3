/*
 * Binds openWorkspace on one LibraryDoctorViewModel into a no-argument function value, forwarding
 * every call.
 */
package app.renlevo.desktop

import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel

internal class OpenWorkspaceReference(private val receiver: LibraryDoctorViewModel) :
	Function0<Unit> {

	operator override fun invoke() {
		receiver.openWorkspace()
	}
}
