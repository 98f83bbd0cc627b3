/*
 * Checks the window-geometry helpers against one 900×600 window and two side-by-side screens.
 * fitWithin trims the saved size to a screen. placeWithin keeps a saved position only if the whole
 * window fits on a single screen, and otherwise yields null. frameToSave decides which frame is
 * worth storing: only that of a floating window whose frame is known.
 */
package app.renlevo.desktop.system

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WindowGeometryTest {

    private val size = DpSize(900.dp, 600.dp)
    /**
     * The second screen starts at x = 1280, where the first one ends, and the first is only 760
     * tall.
     */
    private val screens = listOf(
        WindowRect(0.dp, 0.dp, 1280.dp, 760.dp),
        WindowRect(1280.dp, 0.dp, 1920.dp, 1080.dp),
    )

    @Test
    fun `fitWithin cuts each side down to the screen`() {
        // Each side is capped on its own: height 600 drops to 500, while width 900 already fits
        // under 1280 and stays.
        assertEquals(DpSize(900.dp, 500.dp), size.fitWithin(DpSize(1280.dp, 500.dp)))
        assertEquals(DpSize(800.dp, 600.dp), size.fitWithin(DpSize(800.dp, 1000.dp)))
        assertEquals(size, size.fitWithin(null))
    }

    @Test
    fun `placeWithin keeps a saved position only where the window lies wholly on one screen`() {
        // At (380, 160) the window reaches 380 + 900 = 1280 and 160 + 600 = 760, so it fills the
        // first screen exactly and the position is kept.
        assertEquals(380.dp to 160.dp, size.placeWithin(380.dp to 160.dp, screens))
        assertEquals(2000.dp to 100.dp, size.placeWithin(2000.dp to 100.dp, screens))
        // Across the edge between the screens, partly below the first, or off every screen.
        assertNull(size.placeWithin(1000.dp to 0.dp, screens))
        assertNull(size.placeWithin(0.dp to 200.dp, screens))
        assertNull(size.placeWithin(-900.dp to 0.dp, screens))
        assertNull(size.placeWithin(null, screens))
        assertNull(size.placeWithin(0.dp to 0.dp, emptyList()))
    }

    @Test
    fun `frameToSave keeps only a floating window's known frame`() {
        val frame = WindowRect(10.dp, 20.dp, 900.dp, 600.dp)
        assertEquals(frame, frameToSave(WindowPlacement.Floating, frame))
        assertNull(frameToSave(WindowPlacement.Maximized, frame))
        assertNull(frameToSave(WindowPlacement.Fullscreen, frame))
        assertNull(frameToSave(WindowPlacement.Floating, null))
    }
}
