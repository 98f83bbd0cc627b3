package app.renlevo.desktop

/**
 * Runs [AppState.syncOfflineLibrary] once and ignores any failure.
 */
class CacheRefreshJob(private val appState: AppState) {
    /**
     * Failures are swallowed, so run returns normally even when syncing throws.
     */
    suspend fun run() {
        runCatching { appState.syncOfflineLibrary() }
    }
}
