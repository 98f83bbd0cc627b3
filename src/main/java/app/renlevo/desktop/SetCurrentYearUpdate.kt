/*
 * Stores the current calendar year as the year-in-review dismissed year in settings.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class SetCurrentYearUpdate(
    private val appContext: AppContext,
) {
    suspend fun runSuspending(scope: CoroutineScope) {
        // LocalDate.now() uses the system default time zone and clock.
        appContext.settingsStore.update { it.copy(yearInReviewDismissedYear = java.time.LocalDate.now().year) }
    }
}
