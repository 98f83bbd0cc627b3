/*
 * Wraps a composable lambda in a class whose composable invoke simply runs it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

internal class SearchContentLambda(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        content()
    }
}
