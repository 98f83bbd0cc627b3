/*
 * Passes the given music library's items to RockboxHost.release, reading them when the action runs
 * rather than when it is built.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.RockboxHost
import kotlinx.coroutines.CoroutineScope

// Releases the library's items on the Rockbox host.
private class RockboxReleaseAction(
    private val library: MusicLibrary,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        RockboxHost.release(library.items)
    }
}
