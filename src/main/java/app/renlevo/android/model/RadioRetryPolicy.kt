package app.renlevo.android.model

/** Whether a throttled radio reconnect is kept for later. */
object RadioRetryPolicy {
    /** Only a station that was playing is brought back later; a stopped one stays stopped. */
    fun shouldResumeLater(wasPlaying: Boolean): Boolean = wasPlaying
}
