/*
 * Holds two reused list-item lambdas that ignore their scope: one shows a label item, the other a
 * fixed empty-history message.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object RecentlyPlayedSingletons {
    val sectionHeaderLambda: @Composable (LazyItemScope) -> Unit = { LabelItem() }
    val emptyHistoryLambda: @Composable (LazyItemScope) -> Unit = {
        EmptyState("No scrobbles yet", "Play something and your Last.fm history appears here.")
    }
}
