/*
 * Coroutine body that removes a metadata correction from the app's correction store, finding it by
 * the correction's own id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.MetadataCorrection
import kotlinx.coroutines.CoroutineScope

internal class DiscardTrackCorrectionCoroutine(
    private val appState: AppState,
    private val metadataCorrection: MetadataCorrection,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        appState.metadataCorrections.discardCorrection(metadataCorrection.id)
    }
}
