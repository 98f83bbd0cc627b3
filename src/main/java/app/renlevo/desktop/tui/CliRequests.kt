package app.renlevo.desktop.tui

import app.renlevo.android.model.MediaItem
import app.renlevo.android.model.TrackInfo
import app.renlevo.desktop.system.UiScale

/**
 * Command-line requests answered without a window: each handler returns the exit code when the
 * request was its kind, and null otherwise.
 */
object CliRequests {

    /** Prints the saved value of a setting. */
    fun handleQuery(request: MediaItem?): Int? {
        if (request !is MediaItem.Query) return null
        when (request.setting) {
            MediaItem.Setting.UI_SCALE -> println("UI scale: ${scaleText(UiScale.savedPercent())}")
        }
        return 0
    }

    /**
     * Saves a setting for the next start. A running RenleVo keeps its own settings and would
     * write over the change, so it is refused while one runs.
     */
    fun handleConfig(request: MediaItem?): Int? {
        if (request !is MediaItem.Config) return null
        if (InstanceLock.acquire() is InstanceLock.Result.AlreadyRunning) {
            System.err.println("RenleVo is running on this account: change the setting there, or quit it and try again.")
            return TrackInfo.Status.UNAVAILABLE.code
        }
        when (request.setting) {
            MediaItem.Setting.UI_SCALE -> {
                if (!UiScale.savePercent(request.value)) {
                    System.err.println("RenleVo: the settings file can't be read, so it was left as it is: ${UiScale.settingsFile()}")
                    return 1
                }
                println("UI scale: ${scaleText(request.value)}. It applies from the next start.")
            }
        }
        return 0
    }

    /** The answer of a second start that carries [item] while another RenleVo runs. */
    fun alreadyRunningResult(item: MediaItem): TrackInfo {
        val what = (item as? MediaItem.Open)?.target ?: "this request"
        return TrackInfo(
            TrackInfo.Status.UNAVAILABLE,
            message = "RenleVo is already running on this account and can't be handed $what from here; open it in the running RenleVo.",
        )
    }

    private fun scaleText(percent: Int?) = percent?.let { "$it %" } ?: "automatic"
}
