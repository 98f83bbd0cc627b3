/*
 * Forwards the three strings, in order, to appState.threeStrings as one suspending call.
 */
package app.renlevo.desktop

class ThreeStringCallJob(val appState: AppState, val first: String, val second: String, val third: String) {
    suspend fun runSuspend() {
        appState.threeStrings(first, second, third)
    }
}
