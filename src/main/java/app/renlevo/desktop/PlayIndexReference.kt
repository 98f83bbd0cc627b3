/*
 * Passes a chosen index to the playback controller's playIndex, whether called directly or used as
 * an (Int) -> Unit function.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlaybackController

internal class PlayIndexReference(private val controller: PlaybackController) : (Int) -> Unit {

    fun onIndexSelected(index: Int) = controller.playIndex(index);

    override fun invoke(index: Int) = (controller.playIndex(index));
}
