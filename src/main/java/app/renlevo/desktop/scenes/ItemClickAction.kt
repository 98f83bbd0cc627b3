package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** Plays the track list starting at the given index. */
internal class ItemClickAction(
    private val onPlayAt: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int
) : () -> Unit {
    /**
     * The index goes through with the list unchanged and is not bounds-checked here.
     */
    private fun runCallback() { onPlayAt(tracks, index) }
    override fun invoke() = runCallback()
}
