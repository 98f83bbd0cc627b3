/*
 * Suspending function object that turns the app state's loading flag on.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class EnableLoadingLambda(
  private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    appState.setLoading(true)
  }
}
