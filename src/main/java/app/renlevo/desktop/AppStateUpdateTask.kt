package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class AppStateUpdateTask(
	private val appState: AppState,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
        // Flips pinnedPlaylistsCollapsed on every run, so two runs restore it; copy keeps the other
        // settings.
        appState.settingsStore.update { it.copy(pinnedPlaylistsCollapsed = !it.pinnedPlaylistsCollapsed) }
    }
}
