package app.renlevo.desktop.scenes

/**
 * Where a list of songs stands for its download button: not (all) on this computer, all
 * downloaded, or not downloadable (no server to fetch from).
 */
enum class DownloadState { NOT_DOWNLOADED, DOWNLOADED, UNAVAILABLE }
