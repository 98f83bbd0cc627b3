package app.renlevo.android.model

/** The outcome of a stream that ended or failed, and who it belongs to. */
object StreamFailure {
    /** True when [trackId] is the item recovery was already working on. */
    fun sameItem(recoveringId: String?, trackId: String): Boolean = recoveringId == trackId

    sealed class Verdict {
        /** Nothing to recover: [reason] is a short key, [detail] what happened. */
        data class Report(val reason: String, val detail: String) : Verdict() {
            val message: String get() = "[stream] $reason: $detail"
        }

        /** The song broke off early and is worth recovering. */
        object Recover : Verdict()
    }
}
