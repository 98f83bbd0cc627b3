/*
 * A value type for a track whose artist and duration are nullable but have no defaults, so callers
 * must pass both.
 */
package app.renlevo.desktop.scenes

internal data class DirectoryTrack(val id: String, val title: String, val artist: String?, val duration: Int?)
