package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSelection
import app.renlevo.android.model.TrackTarget
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The multi-selection of one list (tracks by id, or any other key [K]). [current] is Compose
 * state, so rows reading it recompose when the selection changes.
 */
@Stable
class SelectionState<K> {
    /** The selected keys and the index of the row clicked last (the anchor of a Shift range). */
    data class Current<K>(val selectedIds: Set<K> = emptySet(), val lastClicked: Int? = null)

    var current: Current<K> by mutableStateOf(Current())
        private set

    fun isSelected(id: K): Boolean = id in current.selectedIds

    /** Replaces the selection with [ids]: all of a list for Select All, none to clear it. */
    fun select(ids: Set<K>) {
        current = Current(ids)
    }

    /** Adds [id], or takes it out when it was selected. */
    fun toggle(id: K) {
        current = current.copy(selectedIds = SelectionActions.toggle(current.selectedIds, id))
    }

    internal fun update(next: Current<K>) {
        current = next
    }
}

/** A selection that lasts as long as the list's place in the composition. */
@Composable
fun <K> rememberSelectionState(): SelectionState<K> = remember { SelectionState() }

/**
 * Applies a click on [track] of [tracks] made as [target] (plain, Ctrl or Shift); the rules are
 * [TrackSelection.extend].
 */
fun SelectionState<String>.handleTrackSelection(target: TrackTarget, track: Track, tracks: List<Track>) {
    val index = tracks.indexOfFirst { it.id == track.id }
    val next = TrackSelection.apply(TrackSelection.Selection(current.selectedIds, current.lastClicked), target, tracks, index)
    update(SelectionState.Current(next.ids, next.lastClicked))
}

/**
 * The tracks an action on [track]'s row applies to: the whole selection when the row is part of
 * it, otherwise the track alone.
 */
fun SelectionState<String>.matchingTracks(track: Track, tracks: List<Track>): List<Track> =
    TrackSelection.resolve(tracks, current.selectedIds, tracks.indexOfFirst { it.id == track.id })

/**
 * Whether a list is choosing tracks for the selection bar. The player bar reads [selecting] and
 * stands down while the selection bar takes its place.
 */
object PlaybackControl {
    private val flag = MutableStateFlow(false)

    val selecting: StateFlow<Boolean> = flag.asStateFlow()

    fun setFlag(selecting: Boolean) {
        flag.value = selecting
    }
}
