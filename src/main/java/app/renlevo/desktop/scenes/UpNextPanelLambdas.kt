/*
 * Wraps UpNextPanel in one shared lazy-item lambda that ignores its scope.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object UpNextPanelLambdas {
    val upNextLambda: @Composable (LazyItemScope) -> Unit = { UpNextPanel() }
}
