package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

/** One computed shelf: its kind plus the albums shown in it. */
data class HomeShelf(val kind: ShelfKind, val albums: List<Album>) {
    /**
     * The title is read from kind each time, so it cannot drift from it.
     */
    val title: String get() = kind.displayTitle
}
