/*
 * Asks ConnectionChecker.check whether a download is playable. It passes a constant true, whether
 * the id is in the playable set, and the online flag.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ConnectionChecker

class ConnectionSelection(
    private val isOnline: Boolean,
    private val playableDownloadIds: Set<String>,
) {
    fun isPlayable(downloadId: String): Boolean =
        ConnectionChecker.check(
            true,
            playableDownloadIds.contains(downloadId),
            isOnline,
        )
}
