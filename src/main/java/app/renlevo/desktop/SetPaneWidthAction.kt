/*
 * Saves a chosen pane width into the settings as the sidebar width.
 */
package app.renlevo.desktop

import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

// Stores the pane width in the settings.
internal class SetPaneWidthAction(
    private val appState: AppState,
    private val width: Dp,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // toInt truncates, so 240.7.dp is stored as 240.
        appState.settingsStore.update { it.copy(sidebarWidth = width.value.toInt()) }
    }
}
