package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renlevo.android.model.SortState
import app.renlevo.android.model.TrackSelection

/**
 * Shared list state; selection and currentTrack are Compose state, so reading them recomposes on
 * change.
 */
class ListViewState {
    val listState = LazyListState()
    var currentTrack by mutableStateOf<SortState?>(null)
    var selection by mutableStateOf(TrackSelection.Selection())
}
