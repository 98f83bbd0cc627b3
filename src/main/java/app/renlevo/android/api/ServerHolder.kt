package app.renlevo.android.api

import app.renlevo.android.model.ServerConfig

/** Process-wide slot for the active paired server. */
object ServerHolder {
    /**
     * Volatile so a connection set on one thread is seen by all others.
     */
    @Volatile
    var server: ServerConfig? = null
}
