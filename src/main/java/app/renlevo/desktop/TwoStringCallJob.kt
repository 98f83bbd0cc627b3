/*
 * Forwards both strings to appState.twoStrings; if first is null, it throws NullPointerException
 * before the call.
 */
package app.renlevo.desktop

class TwoStringCallJob(val appState: AppState, val first: String?, val second: String) {
    suspend fun runSuspend() {
        appState.twoStrings(first!!, second)
    }
}
