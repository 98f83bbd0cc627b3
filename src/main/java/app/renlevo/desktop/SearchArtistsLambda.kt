/*
 * Searches the server, limited to the context's music folder ids, and returns only the artist
 * matches for the query.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Artist

internal class SearchArtistsLambda(
    private val client: SubsonicClient,
    private val context: AppContext,
) {
    suspend operator fun invoke(query: String): List<Artist> =
        client.search(query, folderIds = context.musicFolderIds()).artists
}
