/*
 * Builds the view model's scan callback for one song source and passes it to the write gate's
 * execute call, from a suspend function.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.librarydoctor.SongSource
import kotlinx.coroutines.CoroutineScope

/** Runs the doctor for the given song source. */
private class RunDoctorActionLambda(
    private val viewModel: LibraryDoctorViewModel,
    private val songSource: SongSource,
) {
    suspend fun runDoctor(scope: CoroutineScope) {
        viewModel.writeGate.execute(viewModel.createScanCallback(songSource))
    }
}
