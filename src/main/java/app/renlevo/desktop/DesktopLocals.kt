package app.renlevo.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Composition locals, each with the default used when no provider is present.
object DesktopLocals {
    internal val compactLayout: ProvidableCompositionLocal<Boolean> =
      staticCompositionLocalOf { false }

    /**
     * Defaults to true when no provider is present. Being static, a changed value recomposes the whole
     * provided subtree.
     */
    internal val highContrast: ProvidableCompositionLocal<Boolean> =
      staticCompositionLocalOf { true }

    internal val animationsEnabled: ProvidableCompositionLocal<Boolean> =
      staticCompositionLocalOf { true }
}
