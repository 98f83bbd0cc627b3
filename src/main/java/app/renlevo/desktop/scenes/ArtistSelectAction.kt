/*
 * Passes the row item's id, not the whole model, to the select callback when invoked.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.ListItemModel

internal class ArtistSelectAction(
    private val onSelect: (String) -> Unit,
    private val model: ListItemModel,
) : () -> Unit {
    override operator fun invoke() = onSelect(model.item.id)
}
