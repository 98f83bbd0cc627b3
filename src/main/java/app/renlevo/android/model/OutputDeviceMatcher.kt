package app.renlevo.android.model

/** Finds the saved output device among the ones present now. */
object OutputDeviceMatcher {
    /** The present id equal to [wanted], ignoring case when no exact one exists; null when absent or none is wanted. */
    fun match(wanted: String?, present: List<String>): String? {
        if (wanted.isNullOrBlank()) return null
        return present.firstOrNull { it == wanted } ?: present.firstOrNull { it.equals(wanted, ignoreCase = true) }
    }
}
