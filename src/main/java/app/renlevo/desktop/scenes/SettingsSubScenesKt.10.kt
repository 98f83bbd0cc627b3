package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.MetadataCorrection
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readQuery(state: MutableState<String>): String = state.value
private fun setQuery2(state: MutableState<String>, s: String) { state.value = s }
private fun isSearching(state: MutableState<Boolean>): Boolean = state.value
private fun setSearching(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readResults(state: MutableState<SearchResults?>): SearchResults? = state.value
private fun setResults(state: MutableState<SearchResults?>, v: SearchResults?) { state.value = v }

@Composable
private fun MetadataCorrectionsScene(
    connected: Boolean,
    correctionSave: ((TrackKey, Map<String, String?>) -> Unit)?,
    correctionDelete: ((TrackKey) -> Unit)?,
    corrections: List<MetadataCorrection>, q: ThemeColors,
    onEditCorrection: (MetadataCorrection) -> Unit, onDeleteCorrection: (MetadataCorrection) -> Unit,
) {
    // Without a connection only the pairing hint shows.
    if (!connected) {
        subCard("Corrections") { PairServerHint(q) }
        return
    }
    // The add card needs both callbacks and is hidden if either is null.
    if (correctionSave != null && correctionDelete != null) {
        val existingIds = corrections.map { it.id }.toSet()
        addCorrectionCard(existingIds, correctionSave, correctionDelete)
    }
    subCard("Corrections") { correctionsList(corrections, q, onEditCorrection, onDeleteCorrection) }
    if (corrections.isNotEmpty()) {
        Text(
            "Corrections show in your library and in your desktop's media controls, on this device. Your music files are not changed.",
            color = q.muted, style = Typography.caption,
        )
    }
}

private fun invokeAction(fn: () -> Unit) { fn() }
private fun applyToTrack(fn: (Track) -> Unit, track: Track) { fn(track) }

@Composable
private fun SearchIcon(q: ThemeColors) {
    Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = q.muted)
}

// Starts a search only for a non-blank query and when no search is already running.
private fun triggerSearch(
    scope: CoroutineScope, query: MutableState<String>,
    isSearching: MutableState<Boolean>,
    search: suspend (String) -> SearchResults?,
    results: MutableState<SearchResults?>,
) {
    if (readQuery(query).isNotBlank() && !isSearching(isSearching)) {
        // The flag is set before launching, so a second trigger made before the coroutine runs is
        // rejected.
        setSearching(isSearching, true)
        scope.launch {
            try {
                // The query is read inside the coroutine, so the text searched is whatever the
                // state holds when it runs.
                setResults(results, search(readQuery(query)))
            } finally {
                // Clearing in finally also runs if the search throws or is cancelled; otherwise
                // the flag would stay true and block every later search.
                setSearching(isSearching, false)
            }
        }
    }
}

private fun onQueryChanged(query: MutableState<String>, results: MutableState<SearchResults?>, s: String) {
    setQuery2(query, s)
    // A blank query drops the old results so they no longer show.
    if (s.isBlank()) setResults(results, null)
}
