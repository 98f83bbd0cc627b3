package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

/**
 * Cached singleton lambdas for [FavoritesScene]. See
 * [ArtistAllSongsSceneSingletons] for the rationale.
 */
object FavoritesSceneSingletons {

    /**
     * Uses LoadingIndicator defaults and takes no item-scope receiver.
     */
    private val favoritesLambda: @Composable () -> Unit = @Composable { LoadingIndicator() }

    fun getFavoritesLambda(): @Composable () -> Unit = favoritesLambda
}
