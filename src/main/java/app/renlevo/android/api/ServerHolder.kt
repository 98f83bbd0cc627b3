package app.renlevo.android.api

/** Process-wide slot for the active paired server. */
object ServerHolder {
    /**
     * Volatile so a connection set on one thread is seen by all others.
     */
    @Volatile
    var server: ServerConnection? = null
}
