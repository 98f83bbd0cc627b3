package app.renlevo.desktop.scenes

/**
 * In-memory cache of smart playlist scans, keyed by string; entries older than [TTL_MS]
 * count as missing.
 */
object ScanCache {
    /**
     * Ten minutes: 10 × 60,000 ms = 600,000 ms.
     */
    private const val TTL_MS = 10 * 60_000L

    private data class Entry(val scan: SmartPlaylistScan, val atMs: Long)
    private val cache = HashMap<String, Entry>()

    /**
     * Returns the scan stored under [key], or `null` if absent or expired (>= [TTL_MS] old).
     */
    @Synchronized
    fun getCached(key: String, nowMs: Long = System.currentTimeMillis()): SmartPlaylistScan? {
        val entry = cache[key] ?: return null
        /**
         * An entry exactly TTL_MS old counts as expired; expired entries are removed only when
         * read.
         */
        if (nowMs - entry.atMs >= TTL_MS) { cache.remove(key); return null }
        return entry.scan
    }

    /**
     * Stores [scan] under [key] at [nowMs].
     */
    @Synchronized
    fun putCached(key: String, scan: SmartPlaylistScan, nowMs: Long = System.currentTimeMillis()) {
        // Overwrites any entry under key and restarts its age.
        cache[key] = Entry(scan, nowMs)
    }

    /** Clears all entries. */
    @Synchronized
    fun clear() { cache.clear() }
}
