/*
 * Wraps a composable lambda, so invoking the wrapper simply composes it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

private class TracedContentLambda(private val content: @Composable () -> Unit)
{
	@Composable
	internal operator fun invoke() = content()
}
