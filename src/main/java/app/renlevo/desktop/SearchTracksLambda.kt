/*
 * Searches the view model's current client for tracks, limited to its music folder ids, and
 * returns the track results for the requested page.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import java.io.IOException

internal class SearchTracksLambda(private val viewModel: DesktopViewModel) {
    suspend operator fun invoke(query: String, page: Int): List<Track> {
        // With no client, this throws IOException.
        val api = viewModel.client ?: throw IOException("No server")
        val folderIds = viewModel.musicFolderIds()
        return api.search(query, 0, 0, page, folderIds = folderIds).tracks
    }
}
