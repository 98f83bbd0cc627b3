package app.renlevo.desktop.librarydoctor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lets one Library Doctor job at a time touch the music folder (a check, a write, a lyrics run,
 * an undo), and holds which review items are selected for writing.
 */
class WriteGate {
    private val mutex = Mutex()
    private val running = MutableStateFlow(false)
    private val selection = MutableStateFlow<Set<String>>(emptySet())

    /** True while a job runs. */
    val busy: StateFlow<Boolean> = running.asStateFlow()

    /** The ids of the review items to write. */
    val selected: StateFlow<Set<String>> = selection.asStateFlow()

    fun setSelected(id: String, selected: Boolean) = selection.update { if (selected) it + id else it - id }

    /** Selects exactly [ids] (a new review). */
    fun selectOnly(ids: Collection<String>) {
        selection.value = ids.toSet()
    }

    /** Runs [job] once the job before it has finished. */
    suspend fun execute(job: suspend () -> Unit) = mutex.withLock {
        running.value = true
        try {
            job()
        } finally {
            running.value = false
        }
    }
}
