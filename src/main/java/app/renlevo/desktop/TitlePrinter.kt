package app.renlevo.desktop

import app.renlevo.android.model.MediaItem
import app.renlevo.android.model.TrackInfo

/** Hands `item` to the app state, which reports its track info; each report is printed to stdout. */
internal class TitlePrinter(
    private val item: MediaItem?,
    private val appState: AppState,
) {
    suspend operator fun invoke() {
        // A null item makes this a no-op, so announce is never called.
        item?.let { appState.announce(it, ::printTitle) }
    }

    private fun printTitle(info: TrackInfo) {
        println(info.describe())
    }
}
