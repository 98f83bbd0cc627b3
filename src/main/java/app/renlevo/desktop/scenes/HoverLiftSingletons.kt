/*
 * Holds one ColumnScope content lambda, built once, whose body adds no children, so any column
 * using it stays empty.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object HoverLiftSingletons {
    val lambdaHoverLift: @Composable ColumnScope.() -> Unit = { hoverLiftContentScope() }

    @androidx.compose.runtime.Composable
    private fun hoverLiftContentScope() {
    }
}
