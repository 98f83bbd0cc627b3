/*
 * Suspending task that ejects the volume at the library's mount path through VolumeEjector; the
 * scope is unused.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.VolumeEjector
import kotlinx.coroutines.CoroutineScope

internal class ReleaseDeviceCoroutine(
    private val library: MusicLibrary,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VolumeEjector.eject(library.mountPath())
    }
}
