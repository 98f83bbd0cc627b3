package app.renlevo.desktop

import app.renlevo.android.api.RetryPolicy
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ServerConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * Loads through the retry policy and publishes the result only if the source is unchanged.
 */
private suspend fun AppContext.invokeTyped(
    scope: CoroutineScope,
    retry: Boolean,
    source: ServerConnection,
    label: String,
    showError: Boolean,
    client: SubsonicClient,
) {
    try {
        val result =
            RetryPolicy { client.loadAttempt() }
                .run(retry) { attempt, error -> onLoadRetry(client, attempt, error) }
        // The result is dropped if the current source changed in the meantime.
        if (currentSource() != source) return
        resultFlow.value = result
        applyLabel(label)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorFlow.value = e.message ?: "Could not reach the server."
        // Clears the shown result only when errors are shown.
        if (showError) resultFlow.value = null
    } finally {
        // Only the job that is still the active load clears the flag.
        if (loadJob == scope.coroutineContext[Job]) loadingFlag.value = false
    }
}
