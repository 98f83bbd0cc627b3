package app.renlevo.desktop

import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

// Switches the stored time display mode to the next one.
internal class UpdateTrackLambda(private val viewModel: DesktopViewModel) {
    /**
     * Parses the stored mode name, advances it with next(), and stores the result back as a name.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.settingsRepository.update { settings: DesktopSettings ->
            settings.copy(timeDisplayMode = TimeDisplayMode.fromName(settings.timeDisplayMode).next().name)
        }
    }
}
