/*
 * Names two sync categories, each carrying a display title.
 */
package app.renlevo.desktop.scenes

enum class SyncService(val title: String) {
    ALBUMS("Albums"),
    SINGLES("Singles")
}
