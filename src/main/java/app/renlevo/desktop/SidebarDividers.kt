/*
 * Keeps one lazy-list item lambda that adds an empty Box of the sidebar spacer height, giving
 * blank vertical space in the list.
 */
package app.renlevo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object SidebarDividers {
    val sidebarSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.height(Dimens.sidebarSpacerHeight))
    }
}
