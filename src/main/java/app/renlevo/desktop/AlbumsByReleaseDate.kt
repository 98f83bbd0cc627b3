/*
 * Fetches one page of albums by release date, limited to the context's music folder ids; the
 * client takes limit before offset, the reverse of runSuspend.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.AlbumCategory

class AlbumsByReleaseDate(private val context: AppContext, private val client: SubsonicClient) {
    suspend fun runSuspend(offset: Int, limit: Int) = client.loadAlbumList(AlbumCategory.BY_RELEASE_DATE, limit, offset, folderIds = context.musicFolderIds())
}
