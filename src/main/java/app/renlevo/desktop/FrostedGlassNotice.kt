package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.GlassController

/** When the gate is set, reports why this launch is opaque and turns Frosted Glass off. */
internal class FrostedGlassNotice(
    private val gate: Boolean,
    private val userRequested: Boolean,
    private val appState: AppState,
) {
    suspend operator fun invoke() {
        // Without the gate nothing is printed and settings stay untouched.
        if (!gate) return

        // The message depends only on whether the user asked for opacity.
        System.err.println(
            if (userRequested) {
                "[RenleVo] --no-frosted-glass: this window is opaque and Frosted Glass has been turned off."
            } else {
                "[RenleVo] the last frosted-glass launch was killed rather than closed, so this one is opaque and Frosted Glass has been turned off."
            }
        )

        // Persist the setting change, then reapply the glass state.
        val store = appState.settingsStore
        store.update(::resetFrostedGlass)
        GlassController.reapply()
    }

    /**
     * Only frostedGlass changes; copy keeps every other setting as it was.
     */
    private fun resetFrostedGlass(settings: DesktopSettings) = settings.copy(
        frostedWindow = false,
    )
}
