/*
 * True only while the player is playing and the playback keepAwake setting is on.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.player.PlayerState

private suspend fun shouldInhibit(playerState: PlayerState, repo: DesktopSettings): Boolean =
    playerState.isPlaying && repo.playback.keepAwake
