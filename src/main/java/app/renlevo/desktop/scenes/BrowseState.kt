package app.renlevo.desktop.scenes

/** What the listening stats look at: the plays of [span], counted back from now. */
data class BrowseState(val span: Span = Span.MONTH) {

    /** A stretch of listening history; [days] null takes the whole history. */
    enum class Span(val label: String, val days: Long?) {
        WEEK("Last 7 days", 7),
        MONTH("Last 30 days", 30),
        YEAR("Last 12 months", 365),
        ALL("All time", null),
    }
}
