package app.renlevo.desktop

import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

// Switches the stored time display mode to the next one.
internal class UpdateTrackLambda(private val viewModel: DesktopViewModel) {
    /**
     * Parses the stored mode name, advances it with toggle(), and stores the result back as a name.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.settingsStore.update { settings: DesktopSettings ->
            settings.copy(nowPlayingTimeDisplay = TimeDisplayMode.parse(settings.nowPlayingTimeDisplay).toggle().name)
        }
    }
}
