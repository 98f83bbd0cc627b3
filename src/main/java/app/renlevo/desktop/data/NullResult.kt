package app.renlevo.desktop.data

/** Function that always returns null. */
internal object NullResult : () -> Nothing? {
    /**
     * Nothing? admits only null, so this is the sole possible result.
     */
    override fun invoke(): Nothing? = null
}
