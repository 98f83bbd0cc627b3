/*
 * Keeps a lambda that renders given content with a plain Modifier and no Dp value.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal object RenleVoWindowSingletons {
    val windowLambda: @Composable (@Composable (Modifier, Dp?) -> Unit) -> Unit = { content ->
        content(Modifier, null)
    }
}
