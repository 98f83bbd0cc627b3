package app.renlevo.desktop

import app.renlevo.desktop.system.Mpris
import kotlinx.coroutines.delay

/** Suspends until the MPRIS session has been exported, polling every 50 ms. */
internal class WaitForMprisExport {
    suspend operator fun invoke() {
        // Loops forever if the export never happens; HideWhenMinimizedTask bounds it to 10
        // seconds.
        while (!Mpris.exported) {
            delay(50)
        }
    }
}
