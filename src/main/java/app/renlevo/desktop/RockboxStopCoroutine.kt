/*
 * Coroutine body that ejects the volume at the music library's mount path, reading the path from
 * the library only when it runs.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.VolumeEjector
import kotlinx.coroutines.CoroutineScope

internal class RockboxStopCoroutine(
    private val musicLibrary: MusicLibrary,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        VolumeEjector.eject(musicLibrary.mountPath())
    }
}
