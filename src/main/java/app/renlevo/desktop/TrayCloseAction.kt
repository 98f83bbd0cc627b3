/*
 * Window-close outcome chosen by PlatformSupport: hide to tray, or minimize.
 */
package app.renlevo.desktop

enum class TrayCloseAction { HIDE, MINIMIZE }
