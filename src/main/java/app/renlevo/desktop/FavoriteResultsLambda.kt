/*
 * Builds an AlbumFilter from raw search results and pending favorite changes by passing both to
 * FavoriteStates.mergeState with the kind set at construction.
 */
package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.PendingFavorite
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.SearchResults

internal class FavoriteResultsLambda(
    private val kind: FavoriteKind,
) {
    suspend operator fun invoke(rawResults: SearchResults, pending: List<PendingFavorite>): AlbumFilter =
        FavoriteStates.mergeState(kind, rawResults, pending)
}
