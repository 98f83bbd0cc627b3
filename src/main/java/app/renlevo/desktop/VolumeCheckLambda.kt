/*
 * Sets a session's volume through the volume service and logs a volume status if that call fails.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private suspend fun AppContext.checkVolume(
    session: AppContext.PlayerSession,
    volume: Int,
    scope: CoroutineScope,
) {
    val applied = volumeService.setVolume(session.id, volume)
    if (!applied.isSuccess) logStatus(session.id, "volume")
}
