/*
 * Holds a fixed, ordered table of settings entries that can be searched, and answers two questions
 * about it: which entries a given platform should see, and which of those match a search string.
 * Each entry is built through create, which turns a label, an optional key, a category and a
 * vararg of search keywords into a SettingItem. Some entries are then narrowed with copy to a
 * single Platform or marked as advanced. filterForPlatform applies the category, per-item platform
 * and advanced rules in one pass, and search runs that filter first and only then asks each
 * remaining item whether it matches the query. Both functions keep the table's declaration order,
 * so the order of the add calls below is the order in which results come back.
 */
package app.renlevo.android.model.settings

/**
 * Because this is a Kotlin object, the table is built once, when SettingsCatalog is first used,
 * and every caller shares it. Nothing in this code adds or removes entries afterwards, so
 * filterForPlatform and search are both plain reads of the same list and can be called in any
 * order, any number of times.
 */
object SettingsCatalog {
    /**
     * buildList returns a read-only List in insertion order. Entries are not keyed or
     * deduplicated, so the same label can appear more than once; such duplicates are told apart
     * only by category and platform. Entries that are not narrowed with copy keep whatever
     * platform and advanced values SettingItem gives by default, because create passes neither.
     */
    private val items = buildList {
        // Every argument after the category is collected into the item's keywords list in the
        // order written. Keywords may contain words that never appear in the label, such as "host"
        // here, and the same keyword may repeat across many entries.
        add(create("Server", "settings_server", SettingCategory.SERVER, "address", "url", "host", "connection", "adresa"))
        add(create("Server addresses", "settings_server_addresses", SettingCategory.SERVER, "primary", "secondary", "home network", "lan", "edit address"))
        add(create("Server information", "settings_server_information", SettingCategory.SERVER, "version", "opensubsonic", "extensions", "navidrome", "scan"))
        add(create("Library statistics", "settings_library_statistics", SettingCategory.SERVER, "counts", "songs", "albums", "artists", "size", "totals"))
        add(create("Libraries", "settings_libraries", SettingCategory.SERVER, "music folders", "multi-library", "scope", "folders"))
        // A null key is accepted. filterForPlatform and search never read key, so an entry like
        // this one is filtered and matched in exactly the same way as a keyed entry.
        add(create("Import client certificate", null, SettingCategory.SERVER, "certificate", "mtls", "p12", "pfx", "security"))
        add(create("Reset pairing", "settings_reset_pairing", SettingCategory.SERVER, "disconnect", "sign out", "log out", "unpair", "switch account"))
        // Saved-server entries use their own category rather than SERVER, so whether they show for
        // a platform depends on SAVED_SERVERS.appliesTo and not on how SERVER behaves.
        add(create("Saved Servers", "settings_saved_servers", SettingCategory.SAVED_SERVERS, "switch server", "multiple servers", "accounts", "address book"))
        add(create("Save Current Server", null, SettingCategory.SAVED_SERVERS, "add server", "remember server", "update saved entry"))
        add(create("Artist images", null, SettingCategory.SERVER_HEALTH, "photos", "missing pictures", "artist photo"))
        add(create("Lyrics coverage", null, SettingCategory.SERVER_HEALTH, "missing lyrics", "lrc", "coverage"))
        add(create("Album covers", null, SettingCategory.SERVER_HEALTH, "missing artwork", "cover art", "embedded"))
        add(create("Run check", null, SettingCategory.SERVER_HEALTH, "probe", "refresh", "sample", "health check"))
        add(create("Library Sync", "settings_library_sync", SettingCategory.LIBRARY_DATA, "scan", "rescan", "refresh library", "new files"))
        add(create("Offline Library", "settings_offline_library", SettingCategory.LIBRARY_DATA, "mirror", "download everything", "whole library", "automatic downloads"))
        add(create("Browse Scrobbles", "settings_browse_scrobbles", SettingCategory.LIBRARY_DATA, "play history", "recently played", "listens"))
        add(create("Manage Exclusions", "settings_manage_exclusions", SettingCategory.LIBRARY_DATA, "scrobble exclusions", "private listening", "do not scrobble"))
        add(create("Shuffle Exclusions", "settings_shuffle_exclusions", SettingCategory.LIBRARY_DATA, "random", "exclude from shuffle", "skip in shuffle"))
        add(create("Metadata Corrections", "settings_metadata_corrections", SettingCategory.LIBRARY_DATA, "fix title", "wrong artist", "edit tags", "rename", "genre", "year"))
        add(create("Library Doctor", "library_doctor_title", SettingCategory.LIBRARY_DATA, "split albums", "duplicate albums", "fix tags", "missing cover", "track numbers", "compilation"))
        add(create("Group playlists into folders", "settings_group_playlists_into_folders", SettingCategory.LIBRARY_DATA, "playlist folders", "separator", "prefix", "nested playlists"))
        add(create("Hide RenleVo Mixes in Playlists", "settings_hide_renlevo_mixes_in_playlists", SettingCategory.LIBRARY_DATA, "mixes", "hide mixes", "plugin playlists", "artist radio"))
        add(create("Genre Tree From Tags", "settings_genre_tree_from_tags", SettingCategory.ARTIST_DISPLAY, "nested genres", "subgenre", "separator", "hierarchy"))
        // This entry has no key and no per-item platform. It is shown wherever the PLAYBACK
        // category applies, subject to SettingItem's default platform.
        add(create("Stop at the end", null, SettingCategory.PLAYBACK, "end of album", "end of playlist", "stop after", "autoplay", "keep playing", "repeat"))
        add(create("Direct Playback", null, SettingCategory.PLAYBACK, "bit perfect", "raw", "untouched", "audiophile", "lossless", "format"))
        // This entry and the next share the same label and key but differ in category and
        // platform: DESKTOP gets it under PLAYBACK, while PHONE gets it under NOW_PLAYING with
        // three extra keywords. Each one is pinned to a single Platform, so filterForPlatform can
        // return at most one of them for any platform. Removing either copy call could let both
        // appear together.
        add(create("Open Now Playing when you press play", "settings_open_now_playing_on_play", SettingCategory.PLAYBACK, "now playing", "full screen", "open player", "show player", "automatically").copy(platform = Platform.DESKTOP))
        add(create("Open Now Playing when you press play", "settings_open_now_playing_on_play", SettingCategory.NOW_PLAYING, "now playing", "full screen", "open player", "show player", "automatically", "auto open", "jump to player").copy(platform = Platform.PHONE))
        add(create("Offline Mode", "settings_offline_mode", SettingCategory.PLAYBACK, "downloaded only", "no streaming", "local only"))
        add(create("Prefer Downloaded Music", null, SettingCategory.PLAYBACK, "local copy", "play downloads first"))
        // The phone splits stream quality into a WiFi entry and a cellular entry. The desktop has
        // one combined entry, which also carries "wifi quality" and "wi-fi quality", so words from
        // the phone entries appear on it too.
        add(create("Stream quality on WiFi", "settings_stream_quality_wifi", SettingCategory.PLAYBACK, "stream quality", "bitrate", "wifi quality", "original").copy(platform = Platform.PHONE))
        add(create("Stream quality on cellular", "settings_stream_quality_cellular", SettingCategory.PLAYBACK, "cellular", "stream quality", "bitrate", "data quality").copy(platform = Platform.PHONE))
        // Its Platform.DESKTOP pin means that filterForPlatform(PHONE, …) drops it at the platform
        // check, whatever its category allows. The same applies in reverse to the two PHONE
        // entries above on desktop.
        add(create("Stream quality", null, SettingCategory.PLAYBACK, "bitrate", "transcode", "kbps", "original", "wifi quality", "wi-fi quality").copy(platform = Platform.DESKTOP))
        add(create("Remote streaming quality", "settings_remote_streaming_quality", SettingCategory.PLAYBACK, "remote", "quality", "outside", "vpn"))
        add(create("Download quality", null, SettingCategory.PLAYBACK, "downloads", "bitrate", "transcode downloads"))
        add(create("Gapless playback", null, SettingCategory.PLAYBACK, "gap", "no silence", "continuous", "seamless"))
        add(create("Fade on pause and play", "settings_fade_on_pause_and_play", SettingCategory.PLAYBACK, "fade", "fade out", "fade in", "soft pause", "smooth pause", "resume"))
        add(create("Fade duration", "settings_fade_duration", SettingCategory.PLAYBACK, "fade length", "fade time", "pause fade"))
        add(create("Continue on This Device card", null, SettingCategory.PLAYBACK, "handoff", "transfer playback", "other devices", "home card"))
        add(create("Pause other devices on handoff", null, SettingCategory.PLAYBACK, "stop", "double playback", "handoff"))
        // Desktop-only output device entry. Like every DESKTOP-pinned entry here, it passes the
        // platform check only when the caller asks for Platform.DESKTOP.
        add(create("Audio output", null, SettingCategory.PLAYBACK, "device", "sound card", "alsa", "pulse", "pipewire", "module").copy(platform = Platform.DESKTOP))
        add(create("Pause during navigation prompts", "settings_pause_during_navigation_prompts", SettingCategory.PLAYBACK, "navigation", "maps", "turn by turn", "duck", "driving", "interruptions", "call", "audio focus").copy(platform = Platform.PHONE))
        add(create("Sleep timer default duration", "settings_sleep_timer_default_duration", SettingCategory.PLAYBACK, "duration", "auto stop", "timer minutes", "sleep timer", "bedtime").copy(platform = Platform.PHONE))
        add(create("Only away from home", "settings_prefer_downloads_away", SettingCategory.PLAYBACK, "hotel wifi", "away", "not home", "vpn", "downloads on other networks").copy(platform = Platform.PHONE))
        add(create("Transcode on stream", "settings_transcode_on_stream", SettingCategory.PLAYBACK, "original tier", "server transcode", "always transcode").copy(platform = Platform.PHONE))
        add(create("Submit play history to server", "settings_submit_play_history_to_server", SettingCategory.PLAYBACK, "scrobble", "scrobbling", "last.fm", "listenbrainz", "plays").copy(platform = Platform.PHONE))
        add(create("Scrobble after", "settings_scrobble_threshold", SettingCategory.PLAYBACK, "scrobble", "threshold", "percent", "last.fm", "listenbrainz", "counts as a listen").copy(platform = Platform.PHONE))
        add(create("Keep display awake while playing", "settings_keep_the_screen_on", SettingCategory.PLAYBACK, "screen sleep", "caffeinate", "display off", "screen on").copy(platform = Platform.PHONE))
        add(create("Show track position", "settings_show_track_position", SettingCategory.PLAYBACK, "track number", "numbering", "position in the list").copy(platform = Platform.PHONE))
        add(create("Now Playing layout", "settings_now_playing_layout", SettingCategory.PLAYBACK, "cover first", "text first", "box set", "classical").copy(platform = Platform.PHONE))
        add(create("Remember position in playlists and albums", "settings_remember_where_you_left_a_playlist", SettingCategory.PLAYBACK, "resume", "continue", "last track", "pick up").copy(platform = Platform.PHONE))
        add(create("Keep classical works together when shuffling", "settings_keep_works_together", SettingCategory.PLAYBACK, "symphony", "movements", "work-aware shuffle", "opera").copy(platform = Platform.PHONE))
        add(create("Show disc number", "settings_show_disc_number", SettingCategory.PLAYBACK, "disc", "disc subtitle", "box set", "cd 1").copy(platform = Platform.PHONE))
        add(create("Group classical works on album pages", "settings_group_classical_works", SettingCategory.PLAYBACK, "classical", "movements", "work grouping", "disc subtitle", "box set").copy(platform = Platform.PHONE))
        add(create("Tap plays only that song", "settings_tap_plays_one_song", SettingCategory.PLAYBACK, "one song", "single song", "just this song", "queue the rest", "row tap").copy(platform = Platform.PHONE))
        add(create("Shuffle Mix: choose the first song", "settings_shuffle_mix_choose_first", SettingCategory.PLAYBACK, "shuffle mix", "first song", "pick the first song", "start with", "random songs"))
        // REPLAY_GAIN groups three entries with different reach: ReplayGain and Preamp carry no
        // platform pin, while Prevent clipping is pinned to DESKTOP.
        add(create("ReplayGain", "settings_replaygain", SettingCategory.REPLAY_GAIN, "volume", "loudness", "normalisation", "normalization", "gain"))
        add(create("Preamp", null, SettingCategory.REPLAY_GAIN, "gain", "boost", "level"))
        add(create("Prevent clipping", null, SettingCategory.REPLAY_GAIN, "limiter", "peak", "distortion").copy(platform = Platform.DESKTOP))
        add(create("Crossfade", "settings_crossfade", SettingCategory.CROSSFADE, "fade", "overlap", "mix", "blend", "seconds"))
        add(create("Equalizer", "settings_equalizer", SettingCategory.EQUALIZER, "eq", "bands", "bass", "treble", "preset", "parametric"))
        // The general Troubleshooting entry is not pinned. Every logging entry from here through
        // Record everything is pinned to DESKTOP, so on phone only this one entry of the category
        // can come back.
        add(create("Troubleshooting", "settings_troubleshooting", SettingCategory.TROUBLESHOOTING, "log", "logs", "logging", "diagnostics", "debug", "crash", "report a bug", "bug report", "send a log"))
        add(create("Playback logging", "settings_diag_playback", SettingCategory.TROUBLESHOOTING, "log", "diagnostics", "decoder", "buffering").copy(platform = Platform.DESKTOP))
        add(create("Downloads logging", "settings_diag_downloads", SettingCategory.TROUBLESHOOTING, "log", "diagnostics", "offline").copy(platform = Platform.DESKTOP))
        add(create("Artwork logging", "settings_diag_artwork", SettingCategory.TROUBLESHOOTING, "log", "diagnostics", "cover", "image cache").copy(platform = Platform.DESKTOP))
        add(create("Scrobbling and sync logging", "settings_diag_sync", SettingCategory.TROUBLESHOOTING, "log", "diagnostics", "scrobble", "last.fm", "listenbrainz").copy(platform = Platform.DESKTOP))
        add(create("Prepare log", "settings_troubleshooting_prepare", SettingCategory.TROUBLESHOOTING, "export", "share", "send", "mail", "email", "attach").copy(platform = Platform.DESKTOP))
        add(create("Casting logging", "settings_diag_cast", SettingCategory.TROUBLESHOOTING, "log", "diagnostics", "chromecast", "upnp", "speaker").copy(platform = Platform.DESKTOP))
        add(create("Record everything", "settings_troubleshooting_all", SettingCategory.TROUBLESHOOTING, "log", "diagnostics", "all", "everything").copy(platform = Platform.DESKTOP))
        // Theme carries both spellings, "colour scheme" and "color scheme", as separate keywords.
        // Either spelling is passed to matching.
        add(create("Theme", null, SettingCategory.APPEARANCE, "dark", "light", "oled", "black", "colour scheme", "color scheme"))
        // "Text size" appears again further down under LYRICS with the key "player_lyrics" and no
        // platform pin. On desktop both entries can pass filterForPlatform if LYRICS applies
        // there, and they are told apart only by category and key.
        add(create("Text size", null, SettingCategory.APPEARANCE, "font", "bigger", "smaller", "larger text", "zoom", "readability", "scale").copy(platform = Platform.DESKTOP))
        add(create("Lyrics and queue panel", null, SettingCategory.APPEARANCE, "floating", "docked", "sidebar", "column", "card").copy(platform = Platform.DESKTOP))
        add(create("Accent colour", null, SettingCategory.APPEARANCE, "accent", "colour", "color", "highlight", "tint"))
        add(create("Frosted glass", null, SettingCategory.APPEARANCE, "blur", "translucent", "transparency", "vibrancy").copy(platform = Platform.DESKTOP))
        add(create("Reduce motion", null, SettingCategory.APPEARANCE, "animation", "accessibility", "still").copy(platform = Platform.DESKTOP))
        add(create("Show tray icon", null, SettingCategory.APPEARANCE, "status item", "menu bar", "mini controls", "hide menu bar", "tray", "system tray", "notification area", "status icon").copy(platform = Platform.DESKTOP))
        add(create("Start minimized to tray", null, SettingCategory.APPEARANCE, "start hidden", "start in tray", "minimized", "autostart", "background", "tray", "system tray").copy(platform = Platform.DESKTOP))
        add(create("Track artwork on radio", "settings_radio_track_artwork", SettingCategory.APPEARANCE, "radio", "artwork", "cover", "station", "logo", "song").copy(platform = Platform.DESKTOP))
        add(create("Animate artwork when you swipe", null, SettingCategory.APPEARANCE, "artwork", "animation", "cover", "swipe", "drag", "tilt", "album art").copy(platform = Platform.DESKTOP))
        add(create("Animate artwork when the song changes", null, SettingCategory.APPEARANCE, "artwork", "animation", "cover", "track change", "next song", "album art").copy(platform = Platform.DESKTOP))
        add(create("Artwork", "settings_artwork", SettingCategory.APPEARANCE, "artwork", "cover", "filled", "squared", "edge to edge", "header", "now playing"))
        add(create("Artist pages", "settings_artist_pages", SettingCategory.APPEARANCE, "artist", "artist page", "artwork", "picture", "filled", "squared", "edge to edge", "header"))
        add(create("Album pages", "settings_album_pages", SettingCategory.APPEARANCE, "album", "album page", "artwork", "cover", "filled", "squared", "edge to edge", "header"))
        add(create("Look & Feel", "settings_look_and_feel", SettingCategory.APPEARANCE, "look", "feel", "classic", "artwork colour", "artwork color", "blur", "tint", "background"))
        // advanced = true means filterForPlatform drops this entry unless includeAdvanced is true.
        // search defaults includeAdvanced to true, so a search finds it unless the caller passes
        // false.
        add(create("Now Playing artwork", "settings_now_playing_artwork", SettingCategory.APPEARANCE, "now playing", "cover", "filled", "squared", "edge to edge", "card", "artwork").copy(platform = Platform.PHONE, advanced = true))
        // Sets both trailing flags, so the copy is called positionally.
        add(create("Fade the cover into the page", "settings_fade_cover_into_page", SettingCategory.APPEARANCE, "fade", "gradient", "blend", "now playing", "cover", "artwork", "filled", "bottom").run { copy(label, keywords, category, key, Platform.PHONE, true, true) })
        add(create("Larger artwork in grids", "settings_larger_grid_artwork", SettingCategory.APPEARANCE, "grid", "bigger", "larger", "tile", "cover size", "artwork size", "arpeggi", "density"))
        add(create("Open On", "settings_open_on", SettingCategory.APPEARANCE, "launch tab", "start on", "home", "library").copy(platform = Platform.PHONE))
        add(create("Hide Now Playing While Searching", "settings_hide_now_playing_while_searching", SettingCategory.APPEARANCE, "search", "mini player", "hide the bar").copy(platform = Platform.PHONE))
        add(create("Album Titles", "settings_album_titles", SettingCategory.APPEARANCE, "concise", "extended", "long names", "truncation").copy(platform = Platform.PHONE))
        // Not pinned to a platform, so it appears under APPEARANCE on every platform that category
        // applies to.
        add(create("Album Versions", "settings_album_versions", SettingCategory.APPEARANCE, "edition", "deluxe", "remaster", "albumversion", "version tag", "show subtly", "hide version"))
        add(create("Dim version text in song titles", "settings_dim_title_version", SettingCategory.APPEARANCE, "version", "remastered", "live", "feat", "subtitle", "lighter", "smaller", "grey", "gray", "track title", "song title"))
        add(create("Home Tiles", "settings_home_tiles", SettingCategory.APPEARANCE, "compact", "large", "tile size", "home screen", "density", "smaller covers"))
        add(create("Show star ratings", "settings_show_star_rating", SettingCategory.APPEARANCE, "rate", "rating", "stars").copy(platform = Platform.PHONE))
        add(create("Show favorite button on rows", "settings_show_favourite_button", SettingCategory.APPEARANCE, "heart", "like", "track rows").copy(platform = Platform.PHONE))
        add(create("Show the close arrow in Now Playing", "settings_show_now_playing_close_arrow", SettingCategory.APPEARANCE, "close", "arrow", "chevron", "dismiss", "now playing", "hide").copy(platform = Platform.PHONE))
        add(create("Colour intensity", "settings_colour_intensity", SettingCategory.APPEARANCE, "colour", "color", "intensity", "strength", "blur", "tint", "slider", "transparency"))
        // JUMP holds this single entry. A search for a word such as "rewind" can only land here if
        // matches looks at keywords, because the label does not contain it.
        add(create("Jump Buttons", "settings_jump_buttons", SettingCategory.JUMP, "skip", "seek", "10 seconds", "15 seconds", "30 seconds", "rewind", "fast forward", "audiobook"))
        add(create("Artist Display", "settings_artist_display", SettingCategory.ARTIST_DISPLAY, "song rows", "album artist", "track artist", "credits"))
        add(create("Show All Album Artists", "settings_show_all_album_artists", SettingCategory.ARTIST_DISPLAY, "credits", "featured artists", "album artist").copy(platform = Platform.PHONE))
        add(create("Artist On Every Track", "settings_artist_on_every_track", SettingCategory.ARTIST_DISPLAY, "compilation", "track artist", "repeat artist").copy(platform = Platform.PHONE))
        add(create("Combine Compilations", "settings_combine_compilations", SettingCategory.ARTIST_DISPLAY, "merge", "various artists", "split album", "duplicate albums").copy(platform = Platform.PHONE))
        add(create("Mark Played Albums", "settings_mark_played_albums", SettingCategory.ARTIST_DISPLAY, "badge", "checkmark", "played", "listened").copy(platform = Platform.PHONE))
        add(create("Show Play Counts", "settings_show_play_counts", SettingCategory.ARTIST_DISPLAY, "play count", "plays", "counter", "times played", "statistics", "tracks").copy(platform = Platform.PHONE))
        // These two launcher-search entries sit under ARTIST_DISPLAY, so their visibility follows
        // that category's appliesTo as well as their PHONE pin.
        add(create("Show in launcher search", "settings_launcher_search", SettingCategory.ARTIST_DISPLAY, "spotlight", "system search", "index outside", "launcher").copy(platform = Platform.PHONE))
        // The label "Index" says little on its own. The keywords carry the context that ties it to
        // the entry above.
        add(create("Index", "settings_launcher_search_index", SettingCategory.ARTIST_DISPLAY, "spotlight scope", "downloads only", "whole library", "launcher").copy(platform = Platform.PHONE))
        add(create("Split On", "settings_split_on", SettingCategory.ARTIST_DISPLAY, "separator", "symbols", "genre split").copy(platform = Platform.PHONE))
        // The SIDEBAR entries have no key and no pin.
        add(create("Sidebar", null, SettingCategory.SIDEBAR, "navigation", "hide rows", "reorder", "left panel"))
        // This is a second "Library Doctor" entry, separate from the LIBRARY_DATA one above that
        // carries the key "library_doctor_title". Neither entry is pinned to a platform, so both
        // can be returned together if both categories apply to the platform.
        add(create("Library Doctor", null, SettingCategory.SIDEBAR, "show in sidebar", "split albums", "tags", "album problems", "compilation", "missing cover"))
        add(create("Show Library Doctor in the sidebar", null, SettingCategory.SIDEBAR, "hide library doctor", "sidebar row"))
        add(create("Now Playing", "settings_now_playing", SettingCategory.NOW_PLAYING, "player screen", "full screen", "artwork", "background"))
        // Desktop twin of the phone "Show quality badge" entry under LYRICS further down. Same
        // key, different category, opposite pins, so a given platform sees at most one of the two.
        add(create("Show quality badge", "settings_show_quality_badge", SettingCategory.NOW_PLAYING, "codec", "bitrate", "flac", "hi-res", "format badge", "hide badge", "quality").copy(platform = Platform.DESKTOP))
        add(create("Open Now Playing when you come back", "settings_open_now_playing_on_return", SettingCategory.NOW_PLAYING, "foreground", "return", "resume", "now playing", "notification").copy(platform = Platform.PHONE))
        add(create("Song cover for compilation tracks", "settings_compilation_song_cover", SettingCategory.NOW_PLAYING, "compilation", "various artists", "cover", "artwork", "single", "last.fm", "now playing"))
        // Keys are not unique: "player_lyrics" is also used by the Text size and Active line
        // colour entries below. A lookup table built by key from this list would collapse them
        // into one.
        add(create("Lyrics", "player_lyrics", SettingCategory.LYRICS, "karaoke", "word by word", "synced", "lrc", "romanisation", "romanization"))
        // The artist and album page display entries below are all under ARTIST_DISPLAY and carry
        // no platform pin.
        add(create("Show Bio on Artist Pages", "settings_show_bio_on_artist_pages", SettingCategory.ARTIST_DISPLAY, "biography", "about", "artist bio", "last.fm bio", "artist cover", "bigger cover"))
        add(create("Show Top Songs on Artist Pages", "settings_show_top_songs_on_artist_pages", SettingCategory.ARTIST_DISPLAY, "popular", "top tracks", "artist page", "your most played", "play counts"))
        add(create("Show Your Most Played on Artist Pages", "settings_show_your_most_played", SettingCategory.ARTIST_DISPLAY, "your most played", "play counts", "most played", "artist page"))
        add(create("Show Bio on Album Pages", "settings_show_bio_on_album_pages", SettingCategory.ARTIST_DISPLAY, "biography", "about", "album page", "hide bio", "notes"))
        add(create("Popular songs", "settings_popular_songs", SettingCategory.ARTIST_DISPLAY, "flame", "fire", "popular", "top songs", "hits", "plex", "last.fm", "listenbrainz", "album page", "track number"))
        add(create("Group discography by release type", "settings_group_discography", SettingCategory.ARTIST_DISPLAY, "discography", "release type", "album type", "sections", "live", "compilations", "singles", "eps", "one list", "grouping", "artist page"))
        add(create("Show Upcoming Concerts on Artist Pages", "settings_show_upcoming_concerts", SettingCategory.ARTIST_DISPLAY, "concerts", "songkick", "tickets", "tour"))
        // Shares its label with the desktop-only APPEARANCE "Text size". Its keywords start with
        // "lyrics", which the label does not contain.
        add(create("Text size", "player_lyrics", SettingCategory.LYRICS, "lyrics", "small", "medium", "large", "font"))
        add(create("Active line colour", "player_lyrics", SettingCategory.LYRICS, "lyrics", "white", "accent", "color"))
        add(create("Active-line style", "wizard_active_line_style", SettingCategory.LYRICS, "karaoke", "highlight", "current line").copy(platform = Platform.PHONE))
        add(create("Animation", "settings_lyrics_animation", SettingCategory.LYRICS, "lyrics", "smooth", "fast", "instant").copy(platform = Platform.PHONE))
        add(create("Second line", "settings_lyrics_second_line", SettingCategory.LYRICS, "pronunciation", "translation", "romanization", "romaji").copy(platform = Platform.PHONE))
        add(create("Blur distant lines", "settings_lyrics_blur_distant_lines", SettingCategory.LYRICS, "blur", "sharp", "focus", "depth"))
        add(create("Look up missing lyrics online", "settings_look_up_missing_lyrics_online", SettingCategory.LYRICS, "lrclib", "lyrics", "online lyrics", "fetch lyrics").copy(platform = Platform.PHONE))
        // Phone counterpart of the DESKTOP "Show quality badge", filed under LYRICS rather than
        // NOW_PLAYING. Moving it to another category changes which appliesTo decides its
        // visibility.
        add(create("Show quality badge", "settings_show_quality_badge", SettingCategory.LYRICS, "codec", "bitrate", "flac", "badge", "quality").copy(platform = Platform.PHONE))
        add(create("Fit non-square artwork", "settings_fit_non_square_artwork", SettingCategory.LYRICS, "crop", "fit", "square", "artwork", "letterbox", "whole covers").copy(platform = Platform.PHONE))
        add(create("Swipe the cover to change track", "settings_swipe_cover_to_change_track", SettingCategory.LYRICS, "swipe", "gesture", "next track", "previous track").copy(platform = Platform.PHONE))
        // The entries from here through the song-change animation mirror the DESKTOP APPEARANCE
        // entries of the same labels. The phone copies carry keys while two of the desktop copies
        // have null keys, and the phone copies sit under LYRICS.
        add(create("Track artwork on radio", "settings_radio_track_artwork", SettingCategory.LYRICS, "radio", "artwork", "cover", "station", "logo", "song").copy(platform = Platform.PHONE))
        add(create("Animate artwork when you swipe", "settings_animate_artwork_swipe", SettingCategory.LYRICS, "artwork", "animation", "cover", "swipe", "drag", "tilt", "album art").copy(platform = Platform.PHONE))
        add(create("Animate artwork when the song changes", "settings_animate_artwork_change", SettingCategory.LYRICS, "artwork", "animation", "cover", "track change", "next song", "album art").copy(platform = Platform.PHONE))
        // Widgets is unpinned, so only WIDGETS.appliesTo decides where it shows.
        add(create("Widgets", "settings_widgets", SettingCategory.WIDGETS, "home screen", "glance", "section titles"))
        // This ANDROID_AUTO entry is declared well before the other three in the same category.
        // Because filtering keeps list order, a search that matches "car" returns this one ahead
        // of "Android Auto" and "Opens to".
        add(create("Customise Android Auto Home", "settings_customise_android_auto_home", SettingCategory.ANDROID_AUTO, "car shelves", "reorder car", "hide in car", "carplay home"))
        add(create("Language", "settings_language", SettingCategory.LANGUAGE, "locale", "translation", "jezik", "sprache"))
        // The service account entries below have null keys and no pin. The shelf and menu toggles
        // that follow are mostly pinned to PHONE.
        add(create("Last.fm", null, SettingCategory.LAST_FM, "scrobble", "account", "connect", "loved", "charts"))
        add(create("Last.fm gateway", "settings_lastfm_gateway", SettingCategory.LAST_FM, "proxy", "mirror", "blocked", "alternative host"))
        add(create("Similar Albums on Album Detail", "settings_similar_albums_on_album_detail", SettingCategory.LAST_FM, "shelf", "recommendations").copy(platform = Platform.PHONE))
        add(create("Similar Tracks on Now Playing", "settings_similar_tracks_on_now_playing", SettingCategory.LAST_FM, "shelf", "recommendations", "songs").copy(platform = Platform.PHONE))
        add(create("Show on Last.fm context menu", "settings_show_on_lastfm_context_menu", SettingCategory.LAST_FM, "long press", "open on last.fm").copy(platform = Platform.PHONE))
        add(create("Made for You shelf", "settings_made_for_you_shelf", SettingCategory.LAST_FM, "discover mix", "time machine", "replay", "home shelf").copy(platform = Platform.PHONE))
        add(create("Your Last.fm shelf", "settings_your_lastfm_shelf", SettingCategory.LAST_FM, "top artists", "top tracks", "home").copy(platform = Platform.PHONE))
        add(create("Sync favorites with Last.fm", "settings_sync_favorites_with_lastfm", SettingCategory.LAST_FM, "loved tracks", "stars", "hearts", "import loved").copy(platform = Platform.PHONE))
        // Unpinned entry point for LISTEN_BRAINZ. "Your Mixes on Home" in the same group is also
        // unpinned, while the other two are phone-only.
        add(create("ListenBrainz", null, SettingCategory.LISTEN_BRAINZ, "scrobble", "token", "connect", "listens", "musicbrainz"))
        add(create("Your ListenBrainz shelf", "settings_your_listenbrainz_shelf", SettingCategory.LISTEN_BRAINZ, "listen stats", "home").copy(platform = Platform.PHONE))
        add(create("Show on ListenBrainz in menus", "settings_show_on_listenbrainz_in_menus", SettingCategory.LISTEN_BRAINZ, "long press", "open on listenbrainz").copy(platform = Platform.PHONE))
        add(create("Your Mixes on Home", "settings_your_mixes_on_home", SettingCategory.LISTEN_BRAINZ, "weekly jams", "daily jams", "made for you", "shelf"))
        add(create("Sync favorites with ListenBrainz", "settings_sync_favorites_with_listenbrainz", SettingCategory.LISTEN_BRAINZ, "loved tracks", "stars", "hearts").copy(platform = Platform.PHONE))
        // MUSIC_DATA starts with one unpinned entry. Every entry after it in this group is pinned
        // to PHONE.
        add(create("Music Data", "settings_music_data", SettingCategory.MUSIC_DATA, "metadata", "enrichment", "biography", "similar artists", "tags"))
        add(create("Listener counts on Now Playing", "settings_listener_counts_on_now_playing", SettingCategory.MUSIC_DATA, "play counts", "global listeners", "popularity").copy(platform = Platform.PHONE))
        add(create("Top tags on Artist pages", "settings_top_tags_on_artist_pages", SettingCategory.MUSIC_DATA, "genres", "tag chips").copy(platform = Platform.PHONE))
        add(create("Similar Artists on Artist Detail", "settings_similar_artists_on_artist_detail", SettingCategory.MUSIC_DATA, "shelf", "recommendations", "related artists").copy(platform = Platform.PHONE))
        add(create("Preferred source", "settings_preferred_source", SettingCategory.MUSIC_DATA, "best available", "enrichment", "data source", "similar artists from").copy(platform = Platform.PHONE))
        add(create("AutoMix seeds from", "settings_automix_seeds_from", SettingCategory.MUSIC_DATA, "radio", "similar songs", "automix source").copy(platform = Platform.PHONE))
        // STATS has one unpinned entry and one phone-only entry.
        add(create("Stats", "settings_stats", SettingCategory.STATS, "listening", "year in review", "replay", "top artists", "history"))
        add(create("Year in Review", "home_section_year_in_review", SettingCategory.STATS, "wrapped", "recap", "top artist", "listening totals").copy(platform = Platform.PHONE))
        add(create("Android Auto", "settings_android_auto", SettingCategory.ANDROID_AUTO, "car", "driving", "head unit", "vehicle"))
        add(create("Opens to", "settings_car_opens_to", SettingCategory.ANDROID_AUTO, "android auto", "car", "starts", "launch", "home", "driving"))
        add(create("Offline Mode while in Android Auto", "settings_car_offline_mode", SettingCategory.ANDROID_AUTO, "android auto", "car", "offline", "downloaded only", "data"))
        // Desktop-only speaker entry. The next line is its phone counterpart with a different
        // label and a key, so each platform sees exactly one speaker entry if CAST applies to it.
        add(create("Speakers", null, SettingCategory.CAST, "cast", "upnp", "dlna", "renderer", "sonos", "marantz", "denon", "airplay").copy(platform = Platform.DESKTOP))
        add(create("Speakers on your network", "settings_speakers_on_your_network", SettingCategory.CAST, "speakers", "dlna", "upnp", "cast", "renderer", "av receiver", "network streamer", "smart tv").copy(platform = Platform.PHONE))
        // The first WATCH entry is unpinned, and the two that follow are pinned to PHONE.
        add(create("Watch", "settings_watch", SettingCategory.WATCH, "wear os", "wearable", "sync playlists", "send to watch"))
        add(create("Watch Audio Quality", "settings_watch_audio_quality", SettingCategory.WATCH, "wear os", "watch", "quality", "aac", "format", "bitrate").copy(platform = Platform.PHONE))
        add(create("Show downloaded only", "settings_watch_show_downloaded_only", SettingCategory.WATCH, "wear os", "watch", "offline", "downloaded", "workout", "flight").copy(platform = Platform.PHONE))
        // Every entry from here through "Tracks at once" is under ROCKBOX with a null key and no
        // pin. Their keywords each repeat the category's own term so that the group can be found
        // as a whole.
        add(create("NaviSyncRock", null, SettingCategory.ROCKBOX, "rockbox", "ipod", "usb", "sync", "transfer", "player"))
        add(create("Send Format", null, SettingCategory.ROCKBOX, "rockbox", "quality", "format", "mp3", "aac", "opus", "vorbis", "original", "no transcode", "kvalitet"))
        add(create("Bitrate", null, SettingCategory.ROCKBOX, "rockbox", "quality", "kbps", "transcode", "192", "320"))
        add(create("Album art size", null, SettingCategory.ROCKBOX, "rockbox", "cover art", "artwork", "pixels", "thumbnail"))
        add(create("On duplicate", null, SettingCategory.ROCKBOX, "rockbox", "skip", "overwrite", "existing files", "replace"))
        add(create("Automatic Sync", null, SettingCategory.ROCKBOX, "rockbox", "auto sync", "automatic", "on connect", "plug in", "unattended", "repeat sync"))
        add(create("Also read the player back to your server first", null, SettingCategory.ROCKBOX, "rockbox", "scrobbles", "plays", "read back", "import playlists", "device to server"))
        add(create("Tracks at once", null, SettingCategory.ROCKBOX, "rockbox", "parallel", "concurrent", "at the same time", "lanes", "faster", "speed"))
        // DOWNLOADS mixes unpinned entries, desktop-only entries (Cache limit, Download folder)
        // and phone-only entries. On desktop, only the unpinned entries and the two DESKTOP ones
        // can pass the platform check.
        add(create("Downloads & Storage", "settings_downloads_storage", SettingCategory.DOWNLOADS, "space", "disk", "cache", "delete downloads", "storage"))
        add(create("Cache artwork", null, SettingCategory.DOWNLOADS, "covers", "images", "artwork cache"))
        add(create("Cache limit", null, SettingCategory.DOWNLOADS, "size", "megabytes", "gigabytes", "clear cache").copy(platform = Platform.DESKTOP))
        add(create("Keep streamed songs", null, SettingCategory.DOWNLOADS, "auto save", "cache music", "offline copy"))
        add(create("Download folder", null, SettingCategory.DOWNLOADS, "download folder", "location", "external drive", "disk", "storage", "move downloads").copy(platform = Platform.DESKTOP))
        add(create("Download ahead on cellular", "settings_download_ahead_on_cellular", SettingCategory.DOWNLOADS, "prefetch", "mobile data", "metered", "buffer").copy(platform = Platform.PHONE))
        add(create("Offline downloads", "settings_offline_downloads", SettingCategory.DOWNLOADS, "storage used", "downloaded tracks", "disk space").copy(platform = Platform.PHONE))
        add(create("Browse downloaded music", "settings_browse_downloaded_music", SettingCategory.DOWNLOADS, "downloads", "offline music", "downloaded albums").copy(platform = Platform.PHONE))
        add(create("Download queue", "settings_download_queue", SettingCategory.DOWNLOADS, "progress", "active downloads", "pending").copy(platform = Platform.PHONE))
        add(create("Concurrent downloads", "settings_concurrent_downloads", SettingCategory.DOWNLOADS, "parallel", "simultaneous", "download speed").copy(platform = Platform.PHONE))
        add(create("Artwork cache", "settings_artwork_cache", SettingCategory.DOWNLOADS, "covers size", "image storage").copy(platform = Platform.PHONE))
        add(create("Cache size limit", "settings_cache_size_limit", SettingCategory.DOWNLOADS, "gb", "disk", "storage cap", "limit").copy(platform = Platform.PHONE))
        add(create("Cache", "settings_cache", SettingCategory.DOWNLOADS, "metadata cache", "image cache", "clear cache").copy(platform = Platform.PHONE))
        add(create("Delete all downloads", "settings_delete_all_downloads", SettingCategory.DOWNLOADS, "remove", "purge", "free space", "clear downloads").copy(platform = Platform.PHONE))
        add(create("Delete artwork only", "settings_delete_artwork_only", SettingCategory.DOWNLOADS, "clear covers", "purge artwork").copy(platform = Platform.PHONE))
        // LICENCE holds this single entry, which carries both spellings of the word in its label
        // and keywords.
        add(create("Licence", null, SettingCategory.LICENCE, "license", "key", "activate", "purchase", "buy"))
        // ABOUT begins with an unpinned Version entry. The phone-only entries for tips and setup
        // follow it.
        add(create("Version", null, SettingCategory.ABOUT, "build", "release", "update", "what's new"))
        add(create("What's New & Tips", "settings_whats_new_and_tips", SettingCategory.ABOUT, "changelog", "release notes", "did you know", "whats new").copy(platform = Platform.PHONE))
        add(create("Run Setup Again", "settings_run_setup_again_titlecase", SettingCategory.ABOUT, "wizard", "onboarding", "setup").copy(platform = Platform.PHONE))
        add(create("Acknowledgements", "settings_acknowledgements", SettingCategory.ABOUT, "licences", "open source", "credits", "third party"))
        add(create("Privacy", "settings_privacy", SettingCategory.ABOUT, "policy", "data", "tracking"))
        add(create("More From Alex Sample", null, SettingCategory.ABOUT, "other apps", "developer"))
        // Declared last, so whenever it passes the filters it is the final element of any result
        // list.
        add(create("Keyboard Shortcuts", "settings_keyboard_shortcuts", SettingCategory.KEYBOARD_SHORTCUTS, "keys", "hardware keyboard", "hotkeys", "tablet").copy(platform = Platform.PHONE))
    }

    /**
     * Returns the entries a platform should show, in declaration order. An entry survives only if
     * all three checks pass. For example, with PHONE and includeAdvanced = false, "Now Playing
     * artwork" passes the category check (if APPEARANCE applies to PHONE) and the platform check,
     * then fails the advanced check and is dropped. With PHONE and includeAdvanced = true, it is
     * kept.
     */
    fun filterForPlatform(
        platform: Platform,
        includeAdvanced: Boolean,
    ): List<SettingItem> = items.filter {
        // The category check comes first and is not overridden by the item pin: an entry pinned to
        // PHONE is still dropped if its category does not apply to PHONE. A null item platform
        // means the item adds no restriction of its own. An item that is not advanced always
        // passes the last check, while an advanced item passes only when includeAdvanced is true.
        it.category.appliesTo(platform) &&
            (it.platform == null || it.platform == platform) &&
            (!it.advanced || includeAdvanced)
    }

    /**
     * Finds entries matching query among those visible on the platform. includeAdvanced defaults
     * to true here, unlike filterForPlatform, where callers must choose. labelOf supplies the text
     * used for each item's category during matching; the default uses the enum constant name, for
     * example "LIBRARY_DATA", so callers that want display text must pass their own function.
     */
    fun search(
        query: String,
        platform: Platform,
        includeAdvanced: Boolean = true,
        labelOf: (SettingCategory) -> String = { it.name },
    ): List<SettingItem> {
        // A blank query, whether empty or whitespace only such as "  ", returns no results rather
        // than every visible entry. Non-blank queries are passed on untrimmed, so any leading or
        // trailing spaces reach matches unchanged.
        if (query.isBlank()) return emptyList()
        // Platform filtering runs before matching, so matches and labelOf are called only for
        // entries that can be shown. Removing the filter would return entries pinned to other
        // platforms. labelOf is called once for each remaining item, not once per category.
        return filterForPlatform(platform, includeAdvanced).filter { it.matches(query, labelOf(it.category)) }
    }

    /**
     * Builds an entry from its label, an optional key, a category and keywords, copying the vararg
     * array into a List in argument order. A call with no keywords gives an empty list. platform
     * and advanced are left to SettingItem's defaults, so the add calls set them afterwards with
     * copy. The positional copy above depends on SettingItem's constructor order: label, keywords,
     * category, key, then platform and two Booleans.
     */
    private fun create(
        label: String,
        key: String?,
        category: SettingCategory,
        vararg keywords: String,
    ) = SettingItem(label = label, keywords = keywords.toList(), category = category, key = key)

}
