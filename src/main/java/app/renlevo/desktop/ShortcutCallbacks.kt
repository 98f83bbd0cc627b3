package app.renlevo.desktop

/**
 * What each keyboard shortcut does (see [handleShortcut] for the chords). A null action leaves
 * its chord unhandled, so the key goes on to the focused view.
 */
data class ShortcutCallbacks(
    /** Ctrl+P. */
    val onPlayPause: () -> Unit,
    /** Ctrl+Right. */
    val onNext: () -> Unit,
    /** Ctrl+Left. */
    val onPrevious: () -> Unit,
    /** Ctrl+Shift+S. */
    val onToggleShuffle: () -> Unit,
    /** Ctrl+Shift+R. */
    val onCycleRepeat: () -> Unit,
    /** Ctrl+1 … 5, Ctrl+F, and Ctrl+, when [onOpenSettings] is null. */
    val onNavigate: (SidebarItem) -> Unit,
    /** F11. */
    val onToggleFullscreen: (() -> Unit)? = null,
    /** Alt+Left and Ctrl+[. */
    val onNavigateBack: (() -> Unit)? = null,
    /** Ctrl+Alt+1 … 5 rate the playing track, Ctrl+Alt+0 clears its rating. */
    val onRate: ((Int) -> Unit)? = null,
    /** Ctrl+Shift+M: the mini player. */
    val onCtrlShiftM: (() -> Unit)? = null,
    /** Ctrl+Shift+A: AutoMix. */
    val onCtrlShiftA: (() -> Unit)? = null,
    /** Ctrl+= (also with Shift, or Plus). */
    val onZoomIn: (() -> Unit)? = null,
    /** Ctrl+-. */
    val onZoomOut: (() -> Unit)? = null,
    /** Ctrl+0. */
    val onZoomReset: (() -> Unit)? = null,
    /** Ctrl+.: stop. */
    val onCtrlPeriod: (() -> Unit)? = null,
    /** Ctrl+R: refresh. */
    val onCtrlR: (() -> Unit)? = null,
    /** Ctrl+L: love the playing track. */
    val onCtrlL: (() -> Unit)? = null,
    /** Ctrl+K: the command palette. */
    val onCtrlK: (() -> Unit)? = null,
    /** Ctrl+,. */
    val onOpenSettings: (() -> Unit)? = null,
    /** Ctrl+W. */
    val onCloseWindow: (() -> Unit)? = null,
    /** Ctrl+Q. */
    val onQuit: (() -> Unit)? = null,
)
