/*
 * Holds one loading-indicator lambda, created once and reused, whose indicator is at least
 * Renlevo.stateHeight tall.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object Loaders {
    val spacerLambda: @Composable () -> Unit = { LoadingIndicator(Modifier.heightIn(min = Renlevo.stateHeight)) }
}
