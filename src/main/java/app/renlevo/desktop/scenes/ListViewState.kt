package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renlevo.android.model.SortState
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSelection

/**
 * Shared list state; selection and sortState are Compose state, so reading them recomposes on
 * change.
 */
class ListViewState {
    val listState = LazyListState()
    var sortState by mutableStateOf<SortState?>(null)
    var selection by mutableStateOf(TrackSelection.Selection())

    /**
     * A click on row [index] of [tracks] (in the table's order): with [extend] (Shift) the range
     * from the row clicked before, with [toggle] (Ctrl/Cmd) the row added or taken out, otherwise
     * the row alone.
     */
    fun onRowClick(index: Int, tracks: List<Track>, extend: Boolean, toggle: Boolean) {
        selection = TrackSelection.extend(selection, tracks, index, ctrl = toggle, shift = extend)
    }
}
