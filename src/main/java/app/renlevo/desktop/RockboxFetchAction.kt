/*
 * Builds tile text from the music library, returning null instead of throwing when that fails.
 */
package app.renlevo.desktop

import app.renlevo.desktop.rockbox.TileText
import app.renlevo.desktop.rockbox.MusicLibrary

class RockboxFetchAction(private val library: MusicLibrary) {
    suspend fun run(): TileText? =
        runCatching { TileText.fromLibrary(library) }.getOrNull()
}
