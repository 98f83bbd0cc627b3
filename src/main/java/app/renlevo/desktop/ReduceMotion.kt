package app.renlevo.desktop

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Whether animations are off on this desktop; read from the system once, the first time a
 * screen asks. Animated details (a chevron turning, a card lifting) jump to their end state then.
 */
val LocalReduceMotion = staticCompositionLocalOf { DesktopMotion.isAnimationDisabled() }
