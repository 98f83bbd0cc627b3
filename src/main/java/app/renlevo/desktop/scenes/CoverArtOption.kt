package app.renlevo.desktop.scenes

/** Actions offered for a cover-art image. */
enum class CoverArtOption(val label: String) {
    /**
     * Entry order fixes the ordinals and the order of entries.
     */
    OPEN("Open in Image Viewer"),
    COPY("Copy Image"),
    SAVE("Save Image As..."),
}
