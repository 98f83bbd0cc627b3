/*
 * Defers building a track's menu items: each invocation calls actions with the stored track and
 * completion callback.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackActionsResolver(
    private val actions: (Track, () -> Unit) -> List<MenuItem>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> =
        actions(track, onDone)
}
