/*
 * Process-wide slot for the current client, null until assigned.
 */
package app.renlevo.android.api

object ServiceHolder {
    /**
     * Makes each write visible to reads on other threads.
     */
    @Volatile
    var service: SubsonicClient? = null
}
