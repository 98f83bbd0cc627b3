/*
 * Runs applyCoverMatch for one finding and its cover match inside a coroutine, then stores the
 * returned text in a Compose state.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.CacheManager
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import kotlinx.coroutines.CoroutineScope

/** Lambda: applies the cover match and stores the returned text in state */
class UpdateStateLambda(
    private val viewModel: LibraryDoctorViewModel,
    private val finding: LibraryDoctorFinding,
    private val coverMatch: CacheManager.CoverMatch,
    private val state: MutableState<String>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // The state changes only after the call returns; if the call throws, the state keeps its
        // previous value.
        state.value = applyCoverMatch(viewModel, finding, coverMatch)
    }

}
