/*
 * Bundles a name, section kind, folders and tracks into one value compared by all four fields.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.DirectoryFolder
import app.renlevo.desktop.scenes.SectionKind

internal data class Level(
    val name: String,
    val kind: SectionKind,
    val folders: List<DirectoryFolder>,
    val tracks: List<Track>,
)
