package app.renlevo.desktop.scenes

/**
 * Function object that passes each string to rockboxFormatName.
 */
private object RockboxFormatNameFunction : Function1<String, String> {
    fun label(s: String): String = rockboxFormatName(s)
    override fun invoke(p1: String): String = label(p1)
}
