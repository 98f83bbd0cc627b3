package app.renlevo.android.model

/** When a stream is fetched ahead before it plays. */
object PrefetchRules {
    /**
     * A transcoded stream has no length and cannot seek, so it is fetched ahead into a file
     * that can; an untouched file or a local copy plays as it is.
     */
    fun needsPrefetch(url: String): Boolean = StreamUrls.isTranscoded(url)
}
