/*
 * Builds a short readable label for a sync selection.
 */
package app.renlevo.desktop.rockbox

fun describeSelection(selection: RockboxSyncSelection): String {
    // This returns early, so any chosen IDs are ignored.
    if (selection.entireLibrary) return "Entire library"
    // Parts keep the order artist, album, playlist and leave out empty groups; for example, 2
    // artists and 1 playlist give "2 artists, 1 playlist".
    val parts = ArrayList<String>(3).apply {
        if (selection.artistIDs.isNotEmpty()) add(countLabel(selection.artistIDs.size, "artist", "artists"))
        if (selection.albumIDs.isNotEmpty()) add(countLabel(selection.albumIDs.size, "album", "albums"))
        if (selection.playlistIDs.isNotEmpty()) add(countLabel(selection.playlistIDs.size, "playlist", "playlists"))
    }
    return if (parts.isEmpty()) "Nothing selected" else parts.joinToString(", ")
}

/**
 * Only exactly 1 uses the singular form.
 */
private fun countLabel(count: Int, singular: String, plural: String): String =
    "$count ${if (count == 1) singular else plural}"
