/*
 * A value type with an id, a name and an optional cover art id that defaults to null.
 */
package app.renlevo.desktop.scenes

internal data class DirectoryFolder(val id: String, val name: String, val coverArtId: String? = null)
