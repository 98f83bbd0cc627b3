/*
 * Launches a coroutine in which the scrobble queue retries its pending entries, passing each id
 * and time to submitScrobble.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchSubmissionRetry(st: AppContext, client: SubsonicClient) {
    launch { st.scrobbleQueue.retryPending { id, time -> client.submitScrobble(id, true, time) } }
}
