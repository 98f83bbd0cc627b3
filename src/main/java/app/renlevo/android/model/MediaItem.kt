package app.renlevo.android.model

/**
 * What a command line asks of RenleVo beyond starting it: an item to open, or a question or a
 * setting change that is answered without a window.
 *
 * Only [Open] ever reaches a window or the terminal client; [Query] and [Config] are handled
 * before either starts.
 */
sealed interface MediaItem {

    /**
     * Something to open and play, exactly as given on the command line: a stream URL, a file, or
     * an id the server knows. The session that opens it works out which.
     */
    data class Open(val target: String) : MediaItem

    /** Print the saved value of [setting]. */
    data class Query(val setting: Setting) : MediaItem

    /** Save [value] for [setting]; null puts the setting back to its automatic default. */
    data class Config(val setting: Setting, val value: Int?) : MediaItem

    /** The settings a command line can read and change, by their key in the settings file. */
    enum class Setting(val key: String) {
        /** The whole-UI scale in percent, applied before the window toolkit starts. */
        UI_SCALE("uiScalePercent"),
    }
}
