package app.renlevo.android.api

import app.renlevo.android.model.Artist

/**
 * One artist row of a list: the [item] it shows. The row's open, play, menu and select actions
 * pass on the item's id.
 */
class ListItemModel(val item: Artist)
