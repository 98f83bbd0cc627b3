package app.renlevo.android.model

/** Clean-up of track lists handed to batch jobs. */
object TrackListHelper {
    /** [tracks] without blank ids and without repeats of an id; the first of each id is kept, in order. */
    fun normalize(tracks: List<Track>): List<Track> =
        tracks.filter { it.id.isNotBlank() }.distinctBy { it.id }
}
