/*
 * Captures the screen state handles and presents them as a Destination-taking function; each
 * invoke passes all five captured values plus the chosen destination to bindScreenState.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class OpenDestinationReference(
    private val appContext: AppContext,
    private val list: SnapshotStateList<ListItem>,
    private val first: MutableState<Boolean>,
    private val second: MutableState<Boolean>,
    private val third: MutableState<Destination>,
) : Function1<Destination, Unit> {
  fun open(destination: Destination) =
      bindScreenState(appContext, list, first, second, third, destination)

  override operator fun invoke(p1: Destination) = open(p1)
}
