/*
 * Captures a track list and an index, so a row click can run onRun(tracks, index) as a no-argument
 * callback.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class SongClickAction(
    private val onRun: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = runAction()

    internal fun runAction() {
        onRun(tracks, index)
    }
}
