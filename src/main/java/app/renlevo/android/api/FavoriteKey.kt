package app.renlevo.android.api

/**
 * A star is identified by *what was starred* and that thing's id.
 */
data class FavoriteKey(val kind: FavoriteKind, val itemId: String)
