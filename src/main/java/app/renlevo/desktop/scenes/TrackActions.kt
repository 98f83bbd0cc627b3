package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Action callbacks applied to a selection of tracks. Sending to Rockbox and
 * rating are optional.
 */
class TrackActions(
    val play: (List<Track>) -> Unit,
    val queue: (List<Track>) -> Unit,
    val playNext: (List<Track>) -> Unit,
    val addToPlaylist: (List<Track>) -> Unit,
    val download: (List<Track>) -> Unit,
    val sendToRockbox: ((List<Track>) -> Unit)?,
    val rate: ((List<Track>, Int) -> Unit)?,
)
