package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import kotlinx.coroutines.CoroutineScope

/** Lambda: viewModel.cacheManager.matchCover(finding, source) in coroutine scope, if the view model has a song source */
class ApplySkipLambda(
    private val viewModel: LibraryDoctorViewModel,
    private val finding: LibraryDoctorFinding
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // No song source means there is nothing to match against, so this returns without touching
        // the cache manager.
        val originalSource = viewModel.createSongSource() ?: return
        viewModel.cacheManager.matchCover(
            finding, originalSource
        )
    }

}
