/*
 * Passes the session's id and the value on to applyLong.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private suspend fun AppContext.setLongValue(
    session: AppContext.PlayerSession,
    value: Long,
    scope: CoroutineScope,
) {
    applyLong(session.id, value)
}
