package app.renlevo.desktop

/**
 * Routes dictation text to the currently open Ask session (if any).
 *
 * Sessions are keyed by owner identity; re-registering the same owner replaces
 * its previous callbacks.
 */
object SessionRegistry {
    private val lock = Any()

    private class Session(val id: Any, val onText: (String) -> Boolean, val onSessionEnd: () -> Unit)

    private val sessions = ArrayList<Session>()
    private var busy: Boolean = false

    fun hasSessions(): Boolean = synchronized(lock) { sessions.isNotEmpty() }

    fun register(id: Any, onText: (String) -> Boolean, onSessionEnd: () -> Unit) {
        synchronized(lock) {
            // Allow re-registration from the same owner by replacing.
            sessions.removeAll { it.id === id }
            sessions.add(Session(id, onText, onSessionEnd))
        }
    }

    fun unregister(id: Any) {
        synchronized(lock) {
            sessions.removeAll { it.id === id }
        }
    }

    /**
     * Deliver one final dictation utterance to the most recently registered
     * session. Returns false for null text, while the registry is already busy
     * or when no session is registered; otherwise marks the registry busy and
     * returns the session's own result.
     */
    fun dispatchText(text: String?): Boolean {
        if (text == null) return false
        val session = synchronized(lock) {
            // This return leaves dispatchText itself, because synchronized is inline; busy is set
            // only when it was clear.
            if (busy) return false
            sessions.lastOrNull()?.also { busy = true }
        } ?: return false
        // The callback runs outside the lock, so other threads can register, unregister or end
        // sessions while it runs.
        return session.onText(text)
    }

    /**
     * Single-flight gate: marks the registry busy and returns true, or returns
     * false if it is already busy. Only [endAll] clears the busy flag.
     */
    fun tryActivate(): Boolean = synchronized(lock) {
        if (busy) false else {
            busy = true
            true
        }
    }

    /**
     * Releases every registered session exactly once.
     * Clears the busy flag and the whole list atomically under the lock, then
     * invokes each onSessionEnd callback outside the lock, ignoring failures.
     */
    fun endAll() {
        val toEnd = synchronized(lock) {
            busy = false
            // The list is copied before clearing, so the loop below still sees every session that
            // was removed.
            sessions.toList().also { sessions.clear() }
        }
        // runCatching keeps one failing callback from skipping the rest.
        for (s in toEnd) runCatching { s.onSessionEnd() }
    }
}
