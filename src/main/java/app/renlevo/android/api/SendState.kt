package app.renlevo.android.api

/**
 * Where a single send ended up.
 */
enum class SendState {
    /**
     * Each send ends in exactly one of these three states.
     */
    SENT,

    QUEUED,

    REFUSED,
}
