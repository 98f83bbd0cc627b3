package app.renlevo.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The same object as [Shapes]; many screens use this name. */
typealias AppShapes = Shapes

/**
 * Corner radii. Screens pass them to [RoundedCornerShape]; [cover] is the one shape handed out
 * whole. Values are plain, so default parameter values can read them; the ones screens call as
 * functions are functions.
 */
object Shapes {
    // The scale.
    val xs: Dp = 4.dp
    val small: Dp = 6.dp
    val medium: Dp = 10.dp
    val large: Dp = 14.dp
    val xl: Dp = 20.dp

    // The scale under other names.
    val extraSmall: Dp = xs
    val cornerSmall: Dp = small
    val smallCorner: Dp = small
    val radiusSmall: Dp = small
    fun smallRadius(): Dp = small
    val md: Dp = medium
    fun cornerMedium(): Dp = medium
    val lg: Dp = large
    fun cornerLarge(): Dp = large
    val radiusLarge: Dp = large

    // Controls.
    val button: Dp = small
    val buttonCorner: Dp = small
    val buttonRadius: Dp = small
    val actionCorner: Dp = small
    fun controlRadius(): Dp = small
    fun fieldCorner(): Dp = small
    fun fieldRadius(): Dp = small
    fun inputRadius(): Dp = small
    val icon: Dp = small
    val chip: Dp = 16.dp
    val chipRadius: Dp = chip

    // Rows and containers.
    fun itemCorner(): Dp = small
    fun rowCornerRadius(): Dp = small
    val sidebarRowRadius: Dp = small
    fun corner(): Dp = medium
    fun cornerRadius(): Dp = medium
    fun containerCorner(): Dp = medium
    val card: Dp = medium
    fun cardRadius(): Dp = medium
    fun cardCornerRadius(): Dp = medium

    // Dialogs and sheets.
    val dialogCorner: Dp = large
    fun dialogRadius(): Dp = large
    fun sheetRadius(): Dp = large
    fun panelRadius(): Dp = large

    /** The shape cover art is clipped to. */
    fun cover(): Shape = RoundedCornerShape(small)
}
