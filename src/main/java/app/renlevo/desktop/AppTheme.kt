package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object RenleVo {
    /**
     * Resolves to the colors provided higher in the composition, so it is readable only from
     * composable code.
     */
    val colors: ThemeColors
        @Composable
        @ReadOnlyComposable
        get() = AppLocals.themeColors().current
}

/** The same object as [RenleVo]; most screens use this name. */
typealias AppTheme = RenleVo
