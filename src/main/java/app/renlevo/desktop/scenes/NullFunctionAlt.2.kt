package app.renlevo.desktop.scenes

/** Lambda returning null: { null } */
object NullFunctionAlt : (Any?) -> Nothing? {
    /**
     * Same as NullFunction: any argument, including null, yields null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
