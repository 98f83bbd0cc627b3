package app.renlevo.desktop.scenes

/**
 * Function object that passes each string to [RockboxMapper.formatDisplayName].
 */
private object RockboxFormatNameFunction : Function1<String, String> {
    fun label(s: String): String = RockboxMapper.formatDisplayName(s)
    override fun invoke(p1: String): String = label(p1)
}
