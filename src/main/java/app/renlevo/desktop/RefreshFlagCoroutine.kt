/*
 * Runs the context's loadAddress and stores the Boolean it returns in the given mutable state, so
 * readers of that flag see the result.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshFlagCoroutine(
  private val appContext: AppContext,
  private val flag: MutableState<Boolean>,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    val saving = appContext.loadAddress()
    flag.value = saving
  }
}
