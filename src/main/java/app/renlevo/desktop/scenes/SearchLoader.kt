/*
 * Reruns the search when the trimmed query changes, then stores the outcome and clears the
 * searching flag.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import app.renlevo.android.model.SearchResults
import kotlin.coroutines.cancellation.CancellationException

// Runs the search for the trimmed query; a failed search clears the results.
@Composable
internal fun SearchLoader(
    search: suspend (String) -> SearchResults,
    query: MutableState<String>,
    results: MutableState<SearchResults?>,
    searching: MutableState<Boolean>,
) {
    // Keying on the trimmed text means edits to surrounding spaces don't restart it.
    LaunchedEffect(query.value.trim()) {
        val q = query.value.trim()
        // Cancellation is rethrown, so a superseded search leaves both states alone.
        val result = runCatching { search(q) }
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        results.value = result.getOrNull()
        searching.value = false
    }
}
