package app.renlevo.android.model.settings

/** The apps a setting can be shown in. */
enum class Platform {
    PHONE,
    DESKTOP,
}

/**
 * The settings pages. A category is shown on every platform unless it names the one it belongs
 * to.
 */
enum class SettingCategory(private val only: Platform? = null) {
    SERVER,
    SAVED_SERVERS,
    SERVER_HEALTH,
    LIBRARY_DATA,
    ARTIST_DISPLAY,
    PLAYBACK,
    REPLAY_GAIN,
    CROSSFADE,
    EQUALIZER,
    APPEARANCE,
    NOW_PLAYING,
    LYRICS,
    JUMP,
    DOWNLOADS,
    CAST,
    MUSIC_DATA,
    LAST_FM,
    LISTEN_BRAINZ,
    STATS,
    LANGUAGE,
    LICENCE,
    TROUBLESHOOTING,
    ABOUT,
    SIDEBAR(Platform.DESKTOP),
    KEYBOARD_SHORTCUTS(Platform.DESKTOP),
    ROCKBOX(Platform.DESKTOP),
    ANDROID_AUTO(Platform.PHONE),
    WATCH(Platform.PHONE),
    WIDGETS(Platform.PHONE);

    fun appliesTo(platform: Platform): Boolean = only == null || only == platform
}

/**
 * One row of the settings search. A row with a [platform] shows only there; an [advanced] row
 * only when advanced rows are asked for; [experimental] marks a row still being tried out.
 */
data class SettingItem(
    val label: String,
    val keywords: List<String>,
    val category: SettingCategory,
    val key: String?,
    val platform: Platform? = null,
    val advanced: Boolean = false,
    val experimental: Boolean = false,
) {
    /** True when [query] is part of the label, a keyword or the category's label, ignoring case. */
    fun matches(query: String, categoryLabel: String): Boolean {
        val q = query.trim()
        return label.contains(q, ignoreCase = true) ||
            keywords.any { it.contains(q, ignoreCase = true) } ||
            categoryLabel.contains(q, ignoreCase = true)
    }
}
