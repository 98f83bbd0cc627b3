/*
 * Turns each track action event into a filled Material icon and passes it to the item context
 * under the event's id. A row can then show the outcome of a skip, a completion, a rating, a
 * cleared rating, a queued rating or a refused rating.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Warning
import app.renlevo.desktop.TrackActionEvents.Kind
import app.renlevo.desktop.scenes.ItemContext
import kotlinx.coroutines.flow.FlowCollector

class TrackActionIconCollector(
    private val itemContext: ItemContext,
) : FlowCollector<TrackActionEvents.Event> {

    override suspend fun emit(value: TrackActionEvents.Event) {
        val id = value.id
        val icon =
            when (value.kind) {
                Kind.SKIPPED -> Icons.Filled.SkipNext
                Kind.DONE -> Icons.Filled.CheckCircle
                Kind.RATED -> Icons.Filled.Star
                Kind.RATING_CLEARED -> Icons.Filled.StarBorder
                Kind.RATING_QUEUED -> Icons.Filled.Schedule
                Kind.RATING_REFUSED -> Icons.Filled.Warning
            }
        itemContext.setIcon(id, icon)
    }
}
