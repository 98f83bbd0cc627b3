package app.renlevo.android.model

/** Paces automatic reconnects of a radio stream. */
object ReconnectThrottle {
    /**
     * True when a reconnect may run now: reconnecting is on, a station is active, and
     * [sinceLastMs] (null before the first reconnect) is at least [minIntervalMs].
     */
    fun allows(enabled: Boolean, stationActive: Boolean, sinceLastMs: Long?, minIntervalMs: Long): Boolean =
        enabled && stationActive && (sinceLastMs == null || sinceLastMs >= minIntervalMs)
}
