package app.renlevo.desktop.scenes

/** Function that yields null for every item. */
private object NullResultFunction : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every input, including null, maps to null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
