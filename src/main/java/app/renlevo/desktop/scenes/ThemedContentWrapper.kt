/*
 * Wraps a composable in a new composable lambda that only invokes it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

fun ThemedContentWrapper(wrapped: @Composable () -> Unit): @Composable () -> Unit = { wrapped() }
