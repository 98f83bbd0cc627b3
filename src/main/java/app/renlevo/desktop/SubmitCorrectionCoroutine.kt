/*
 * Coroutine body that passes one metadata correction to the app's correction store for submission,
 * making the same call as ApplyCorrectionCoroutine.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MetadataCorrection
import kotlinx.coroutines.CoroutineScope

internal class SubmitCorrectionCoroutine(
    private val appState: AppState,
    private val metadataCorrection: MetadataCorrection,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        appState.metadataCorrections.submitCorrection(metadataCorrection)
    }
}
