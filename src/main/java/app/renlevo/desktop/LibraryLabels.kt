/*
 * Turns a LibraryState's selection into display text, naming all folders, one folder, or a count
 * of chosen folders.
 */
package app.renlevo.desktop

import app.renlevo.android.model.LibraryState

/** Display labels for a [LibraryState] given the live folder listing. */
internal object LibraryLabels {
    fun libraryLabel(state: LibraryState): String {
        if (state.isAll) return "All Libraries"
        val ids = state.ids
        // One id shows that folder's name; an id matching no listed folder falls back to e.g. "1
        // of 3 libraries".
        if (ids.size == 1) {
            val name = state.folders.firstOrNull { it.id == ids.first() }?.name
            if (name != null) return name
        }
        return "${ids.size} of ${state.folders.size} libraries"
    }

    fun libraryLabelWithCount(state: LibraryState): String {
        // Only this case differs from libraryLabel, e.g. "All Libraries (4)".
        if (state.isAll) return "All Libraries (${state.folders.size})"
        val ids = state.ids
        if (ids.size == 1) {
            val name = state.folders.firstOrNull { it.id == ids.first() }?.name
            if (name != null) return name
        }
        return "${ids.size} of ${state.folders.size} libraries"
    }
}
