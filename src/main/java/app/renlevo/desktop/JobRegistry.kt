package app.renlevo.desktop

import kotlinx.coroutines.Job

/**
 * Registry of in-flight jobs by key, each tagged with a version token.
 */
class JobRegistry<K> {
    private val jobs = java.util.HashMap<K, Pair<Any, Job>>()

    /** Whether the job registered for [key] has [version] and is still active. */
    @Synchronized
    fun isCurrent(key: K, version: Any): Boolean =
        jobs[key]?.let { (v, job) -> v == version && job.isActive } ?: false

    /** Replaces any prior entry for [key]. */
    @Synchronized
    fun register(key: K, version: Any, job: Job) {
        // Overwriting makes an older version no longer current, even if its job is still running.
        jobs[key] = version to job
    }
}
