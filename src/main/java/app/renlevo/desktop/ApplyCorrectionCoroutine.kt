/*
 * Coroutine body that passes the given metadata correction to the app's correction store for
 * submission when it is launched.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MetadataCorrection
import kotlinx.coroutines.CoroutineScope

internal class ApplyCorrectionCoroutine(
    private val appState: AppState,
    private val metadataCorrection: MetadataCorrection,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        appState.metadataCorrections.submitCorrection(metadataCorrection)
    }
}
