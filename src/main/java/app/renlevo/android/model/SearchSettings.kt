package app.renlevo.android.model

/** Values of the search settings. */
object SearchSettings {
    /** What the desktop's own search (outside the app) is given to find: downloads or everything. */
    enum class DesktopSearchScope {
        DOWNLOADS_ONLY,
        WHOLE_LIBRARY;

        companion object {
            fun defaultValue(): DesktopSearchScope = DOWNLOADS_ONLY
        }
    }
}
