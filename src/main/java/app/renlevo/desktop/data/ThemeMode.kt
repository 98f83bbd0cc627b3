package app.renlevo.desktop.data

/** Dark, light, or following the desktop's own setting. */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
