package app.renlevo.desktop

/**
 * Sidebar sections in display order.
 */
enum class SidebarSection(
    val heading: String?
) {
    /**
     * Only LIBRARY has a heading; TOP and BOTTOM carry null.
     */
    TOP(null),
    LIBRARY("Library"),
    BOTTOM(null)
}
