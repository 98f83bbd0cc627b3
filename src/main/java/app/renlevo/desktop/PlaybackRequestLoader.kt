/*
 * Resolves a PlaybackRequest into a list of tracks from the Subsonic client and hands it to the
 * Rockbox playlist sink, together with the current device and the mapped settings. runSuspend
 * reads the device, client and settings, builds the request, logs its size, and then either sends
 * the request or shows a short notice. Fetch failures are caught per item, so a partial result is
 * still sent. Only an empty result produces the notice.
 */
package app.renlevo.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storage
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.rockbox.RockboxPlaylistRequest
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.rockbox.RockboxSessionState
import app.renlevo.desktop.scenes.ItemContext
import app.renlevo.desktop.scenes.RockboxMapper
import kotlinx.coroutines.CoroutineScope

internal class PlaybackRequestLoader(

    private val playerState: RockboxSessionState,

    private val appState: AppState,

    private val target: PlaybackRequest,

    private val notifier: ItemContext,

    private val sink: RockboxPlaylistSink,

) {

    suspend fun runSuspend(commandScope: CoroutineScope) {

        // Without a connected device or a client the call ends quietly: no request is built and no
        // notice is shown.
        val library = playerState.device.value ?: return

        val api = appState.client ?: return

        val settings = appState.settingsStore.settings.value.let(RockboxMapper::fromSettings)

        val request = buildRequest(api, target)

        // Logs -1 as the track count when no request could be built.
        AppLog.log("job payload=${target} tracks=${request?.tracks?.size ?: -1}")

        when {

            request == null -> notifier.showShort("Nothing to send to the player", Icons.Filled.Storage)

            else -> sink.send(request, api, library, settings)

        }

    }

    /** Resolve a [PlaybackRequest] into a loadable [RockboxPlaylistRequest].
     *  Items that fail to load are skipped. */

    private suspend fun buildRequest(api: SubsonicClient, target: PlaybackRequest): RockboxPlaylistRequest? {

        // Each branch yields null when it ends with no tracks. For Tracks, a single song names the
        // playlist by its title, while three songs give the name "3 songs".
        return when (target) {

            is PlaybackRequest.Tracks ->

                target.trackIds

                    .mapNotNull { id -> runCatching { api.fetchSong(id) }.getOrNull() }

                    .takeIf { it.isNotEmpty() }

                    ?.let { tracks ->

                        RockboxPlaylistRequest(

                            tracks,

                            name = if (tracks.size == 1) tracks.first().title else "${tracks.size} songs",

                        )

                    }

            is PlaybackRequest.Album2 -> runCatching { api.loadAlbumWithTracks(target.albumId) }.getOrNull()

                ?.takeIf { it.second.isNotEmpty() }

                ?.let { (details, tracks) ->

                    RockboxPlaylistRequest(tracks, name = details.name)

                }

            is PlaybackRequest.Artist2 -> {

                // A failed artist lookup leaves the album list empty, so this branch yields null.
                val artistDetail = runCatching { api.getArtistDetail(target.artistId) }.getOrNull()

                val albums = artistDetail?.second ?: emptyList()

                val tracks = mutableListOf<Track>()

                // Albums are loaded one after another; tracks are appended in album order.

                albums.forEach { album ->

                    tracks += runCatching { api.loadAlbumWithTracks(album.id).second }.getOrDefault(emptyList())

                }

                tracks.takeIf { it.isNotEmpty() }?.let {

                    RockboxPlaylistRequest(it, name = artistDetail?.first?.name ?: "Artist")

                }

            }

            is PlaybackRequest.Playlist2 -> loadPlaylistRequest(api, target.playlistId)

        }

    }

}
