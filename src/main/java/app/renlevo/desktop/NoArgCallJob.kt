/*
 * Wraps one suspending call to appState.noArg, which takes no arguments.
 */
package app.renlevo.desktop

class NoArgCallJob(val appState: AppState) {
    suspend fun runSuspend() {
        appState.noArg()
    }
}
