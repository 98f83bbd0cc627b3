package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * One rule that keeps an item out of a job: not reported as played ([QueueMode.SCROBBLE]) or
 * skipped by shuffle ([QueueMode.SHUFFLE]). [key] is the item's id; for a genre, its name.
 */
@Serializable
data class Exclusion(val mode: QueueMode, val category: MediaCategory, val key: String)
