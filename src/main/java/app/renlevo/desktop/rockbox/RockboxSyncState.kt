package app.renlevo.desktop.rockbox

/** Storage figures of the player, in gigabytes (10^9 bytes); all zero when they cannot be read. */
data class RockboxSyncState(
    val used: Double = 0.0,
    val free: Double = 0.0,
    val total: Double = 0.0,
)
