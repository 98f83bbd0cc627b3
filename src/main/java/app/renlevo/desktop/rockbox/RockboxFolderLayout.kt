package app.renlevo.desktop.rockbox

// Folder layout used for albums on a Rockbox device.
enum class RockboxFolderLayout(val label: String) {
    /**
     * These labels are the stored values, so renaming one makes saved settings fall back to the
     * default.
     */
    ARTIST_ALBUM("artistAlbum"),

    SERVER("server"),

    TEMPLATE("template");

    companion object {
        // Layout used when none is stored.
        val default = ARTIST_ALBUM

        // Maps a stored label to its layout, falling back to the default.
        fun fromLabel(label: String?): RockboxFolderLayout = entries.find { it.label == label } ?: default
    }
}
