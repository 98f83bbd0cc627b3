/*
 * Builds a theme from the chosen list filter and stores it, changing only the theme field of the
 * current settings through the settings store's update.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.ThemeFactory
import app.renlevo.desktop.scenes.ListFilter
import kotlinx.coroutines.CoroutineScope

private class SelectionLaunchTask(
    private val appState: AppState,
    private val selection: ListFilter,
) { suspend fun runWithScope(scope: CoroutineScope) { appState.settingsStore.update { currentSettings -> currentSettings.copy(theme = ThemeFactory.buildTheme(selection)) } } }
