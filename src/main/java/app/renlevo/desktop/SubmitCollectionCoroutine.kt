/*
 * Hands the given PlaylistAction to the app context's registerSession and does nothing else with
 * it.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlaylistAction
import kotlinx.coroutines.CoroutineScope

internal class SubmitCollectionCoroutine(private val context: AppContext, val field: PlaylistAction) {

    suspend fun runSuspend(scope: CoroutineScope) {
        context.registerSession(field);
    }
}
