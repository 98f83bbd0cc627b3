package app.renlevo.desktop.data

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackIdSets

/** Something downloaded as one batch, named by [title]. */
sealed interface DownloadSource {
    val title: String

    /** Playlist [id] named [playlist] with its songs in playlist order. */
    data class Playlist(val id: String, val playlist: String, val tracks: List<Track>) : DownloadSource {
        override val title: String get() = playlist

        /** The songs whose ids (in any form) are not among [localTrackIds], each once. */
        fun tracksMissingLocally(localTrackIds: Set<String>): List<Track> {
            val local = TrackIdSets.idSetOf(localTrackIds)
            return tracks.filter { it.id !in local }.distinctBy { it.id }
        }
    }
}
