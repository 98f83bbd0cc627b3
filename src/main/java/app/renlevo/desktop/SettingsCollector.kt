/*
 * Applies each settings emission to the display settings in one update call, then logs "settings".
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(private val app: AppContext) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) {
        val settings = value
        // The six values are passed by position, so their order has to match the parameter order
        // of update.
        app.displaySettings().update(settings.theme(), settings.accentColor(), settings.general().language(), settings.fontScale(), settings.compactLayout(), settings.showAlbumArt())
        app.log("settings")
    }
}
