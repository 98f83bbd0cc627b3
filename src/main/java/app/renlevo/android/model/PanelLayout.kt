package app.renlevo.android.model

/**
 * The side panel beside the content (queue, lyrics): open or closed, and docked or floating over
 * the content. A panel opened while the window is narrow floats; a docked panel can't stay open
 * once the window turns narrow.
 */
object PanelLayout {
    data class Mode(val expanded: Boolean = false, val floating: Boolean = false)

    fun canToggle(mode: Mode, compactWidth: Boolean): Boolean = !(compactWidth && mode.expanded && !mode.floating)

    fun toggle(mode: Mode, compactWidth: Boolean): Mode = Mode(expanded = !mode.expanded, floating = compactWidth)
}
