package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import app.renlevo.android.api.ListItemModel
import app.renlevo.android.model.Item
import app.renlevo.desktop.AppShapes

/** Renders the leading art for a list row. Uses the cover art from [coverArtUrl]
 *  when the item has a cover art id and [preferNameImage] is false, otherwise a generated cover. */
internal class CoverArtBox(
    private val model: ListItemModel,
    private val preferNameImage: Boolean,
    private val coverArtUrl: ((String) -> String)?,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.BoxScope) {
        val id = model.item.coverArtId
        // Null, and so generated art, when preferNameImage is set, the cover art id is null, or
        // coverArtUrl is null.
        val url = if (!preferNameImage && id != null) coverArtUrl?.invoke(id) else null
        if (url != null) {
            homeCoverImage(
                coverArtPainter(url),
                scaledSize(coverArtSize),
                AppShapes.cover(),
            )
        } else {
            // Same size as the image branch, so both paths take the same space.
            CoverArtImage(
                model.kind,
                Modifier.size(scaledSize(coverArtSize)),
                seed = Item.seedFor(model.item.name),
            )
        }
    }
}
