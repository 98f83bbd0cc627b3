package app.renlevo.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost

/** Widening (or narrowing) a floating window for a side panel. */
object WindowWidthFit {
    /** [current] plus [extra], no narrower than [min] and no wider than [screenWidth] when known. */
    fun fit(current: Dp, extra: Dp, screenWidth: Dp?, min: Dp): Dp {
        val wanted = (current + extra).coerceAtLeast(min)
        return if (screenWidth != null) wanted.coerceAtMost(screenWidth.coerceAtLeast(min)) else wanted
    }
}
