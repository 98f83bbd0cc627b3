package app.renlevo.desktop.scenes

/** Lambda returning null: { null } */
object NullFunction : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every call yields null whatever the input.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
