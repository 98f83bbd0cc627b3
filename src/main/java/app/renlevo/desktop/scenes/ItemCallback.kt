/*
 * Captures a queue and index and passes both to playAllFromIndex on each invocation.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class ItemCallback(
    private val playAllFromIndex: (List<Track>, Int) -> Unit,
    private val queue: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        playAllFromIndex(queue, index)
    }
}
