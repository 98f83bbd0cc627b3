package app.renlevo.desktop.librarydoctor

/** Result of restoring one tag-write entry. */
sealed class RestoreOutcome {
    object Restored : RestoreOutcome()
    /** File missing or unreadable. */
    object Missing : RestoreOutcome()

    /** Current values diverged from the recorded post-change values. */
    object Conflict : RestoreOutcome()
    /**
     * Reason is the exception message, or its class's simple name when the message is null.
     */
    data class Failed(val reason: String) : RestoreOutcome()

    /** Outside the selected backup destination. */
    object Skipped : RestoreOutcome()
}
