/*
 * Keeps one composable lambda that draws a horizontal more icon labelled More for accessibility.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.runtime.Composable

internal object MiniPlayerWindowSingletons {
    val moreIconLambda: @Composable () -> Unit = {
        artIcon(Icons.Filled.MoreHoriz, contentDescription = "More")
    }
}
