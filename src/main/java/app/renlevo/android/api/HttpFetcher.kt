package app.renlevo.android.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Runs one HTTP call for a coroutine: cancelling the coroutine cancels the call, body reads included. */
object HttpFetcher {
    /** The response to [request]; the caller closes it. Failures to connect throw [IOException]. */
    suspend fun execute(client: OkHttpClient, request: Request): Response {
        val call = client.newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // A response that arrives after cancellation is closed rather than leaked.
                    continuation.resume(response) { response.close() }
                }

                override fun onFailure(call: Call, e: IOException) {
                    if (!continuation.isCancelled) continuation.resumeWithException(e)
                }
            })
        }
    }
}
