/*
 * A no-argument callback that first runs onDone, then passes the stored index and track list to
 * onSelect.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class SelectActionCallback(
    private val onDone: () -> Unit,
    private val onSelect: (Int, List<Track>) -> Unit,
    private val index: Int,
    private val tracks: List<Track>,
) : () -> Unit {
    override fun invoke() {
        onDone()
        onSelect(index, tracks)
    }
}
