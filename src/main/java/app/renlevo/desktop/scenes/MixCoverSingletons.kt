/*
 * Holds one BoxScope content lambda, created once, that emits nothing and leaves any box using it
 * empty.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

object MixCoverSingletons {
    val lambdaMixCover: @Composable BoxScope.() -> Unit = { mixCoverContent() }

    @androidx.compose.runtime.Composable
    private fun mixCoverContent() {}
}
