package app.renlevo.android.model

/** Whether an item can play now: it must be [playable] at all, and then either the server is reachable or it is downloaded. */
object ConnectionChecker {
    fun check(playable: Boolean, downloaded: Boolean, online: Boolean): Boolean = playable && (online || downloaded)
}
