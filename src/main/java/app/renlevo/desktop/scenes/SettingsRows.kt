/*
 * Turns the shared settings catalogue into the desktop's Settings pages. SettingsRows keeps the
 * catalogue rows and categories that apply to the desktop, names each category for the sidebar and
 * search, and finds a row's controls in one map keyed by the category's enum name and the row's
 * label. Each Toggle, Pick or Step pairs a getter that reads a DesktopSettings with a setter that
 * returns copy(...) of the settings it is called on, so the caller keeps the result rather than
 * seeing the settings change in place. Open controls name a SettingsTarget the caller opens for
 * that button, and Note controls only show text.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.AccentColor
import app.renlevo.android.model.AlbumVersionDisplay
import app.renlevo.android.model.ArtworkSize
import app.renlevo.android.model.ArtworkTint
import app.renlevo.android.model.ArtworkTreatment
import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.ByteSizes
import app.renlevo.android.model.Crossfade
import app.renlevo.android.model.EqualizerPreset
import app.renlevo.android.model.JumpInterval
import app.renlevo.android.model.KaraokeMode
import app.renlevo.android.model.LyricsActiveLineColor
import app.renlevo.android.model.LyricsSecondaryLine
import app.renlevo.android.model.LyricsTextSize
import app.renlevo.android.model.PopularTrackSource
import app.renlevo.android.model.PreferredEnrichmentSource
import app.renlevo.android.model.ReplayGainMode
import app.renlevo.android.model.TextSizeScale
import app.renlevo.android.model.settings.Platform
import app.renlevo.android.model.settings.SettingCategory
import app.renlevo.android.model.settings.SettingItem
import app.renlevo.android.model.settings.SettingsCatalog
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.RightPanelStyle
import app.renlevo.desktop.data.SidePanel
import app.renlevo.desktop.data.ThemeMode
import app.renlevo.android.model.logs.LogEntry
import app.renlevo.desktop.ThemeColors
import java.util.Locale

/** The pages, sheets and actions a settings row opens, besides the settings it changes in place. */
enum class SettingsTarget {
    /**
     * Most constants are reached from a RowControl.Open in the controls map below, which pairs
     * each with its button text. SERVER_ADDRESSES sits behind Edit, while SERVER_INFORMATION,
     * LIBRARY_STATISTICS, LIBRARY_SYNC and OFFLINE_LIBRARY sit behind Open buttons. CACHE is the
     * Cache button on the first Downloads & Storage row.
     */
    SERVER_INFORMATION, SERVER_ADDRESSES, LIBRARY_STATISTICS, LIBRARY_SYNC, OFFLINE_LIBRARY, CACHE,
    /**
     * METADATA_CORRECTIONS and BROWSE_SCROBBLES open from the Library & Data page. LYRICS_PICKS is
     * the fourth control of the LYRICS/Lyrics row, after its two picks and its toggle. The HEALTH_
     * targets open from the Details buttons of the Server Health rows.
     */
    METADATA_CORRECTIONS, LYRICS_PICKS, BROWSE_SCROBBLES, HEALTH_ARTIST_IMAGES, HEALTH_LYRICS,
    /**
     * RUN_HEALTH_CHECK is the Run button, and RESET_PAIRING is the button labelled Sign out.
     * LIBRARIES is Choose. SAVED_SERVERS (Manage) and SAVE_CURRENT_SERVER (Save) belong to rows of
     * the SAVED_SERVERS category, not SERVER.
     */
    HEALTH_ALBUM_COVERS, RUN_HEALTH_CHECK, RESET_PAIRING, LIBRARIES, SAVED_SERVERS, SAVE_CURRENT_SERVER,
    /**
     * RUN_SETUP_AGAIN and WHATS_NEW are the two buttons of the ABOUT/Version row, What's New
     * first. PREPARE_LOG is the last Troubleshooting row. WHATS_NEW is also in
     * SettingsOverlays.sheets, so SettingsOverlays draws it over the window with TuiMain.VERSION.
     */
    RUN_SETUP_AGAIN, PREPARE_LOG, WHATS_NEW,
    /**
     * All five of these are in SettingsOverlays.sheets and are drawn over the window by
     * SettingsOverlays. YEAR_IN_REVIEW and TIME_MACHINE share the STATS/Stats row. Time Machine
     * opens with a range from one month before today up to today.
     */
    ACKNOWLEDGEMENTS, MORE_FROM_DEVELOPER, KEYBOARD_SHORTCUTS, TIME_MACHINE, YEAR_IN_REVIEW,
}

/** What one settings row shows: a control over a [DesktopSettings] field, a link, or a note. */
sealed interface RowControl {
    /** A switch; [label] names it when the row holds more than one control (null: the row's label). */
    class Toggle(val label: String?, val get: (DesktopSettings) -> Boolean, val set: DesktopSettings.(Boolean) -> DesktopSettings) : RowControl

    /** A pick of one of [options], each named by [name]. */
    class Pick<T>(
        val label: String?,
        val options: List<T>,
        val name: (T) -> String,
        val get: (DesktopSettings) -> T,
        val set: DesktopSettings.(T) -> DesktopSettings,
    ) : RowControl

    /** A number in [range], moved by [step] with − and +, shown through [format]. */
    class Step(
        val label: String?,
        val range: IntRange,
        val step: Int,
        val format: (Int) -> String,
        val get: (DesktopSettings) -> Int,
        val set: DesktopSettings.(Int) -> DesktopSettings,
    ) : RowControl

    /** A button named [action] that opens [target]. */
    class Open(val action: String, val target: SettingsTarget) : RowControl

    /** A line of text: where the setting lives, or why it has nothing to change here. */
    class Note(val text: String) : RowControl
}

/**
 * The desktop settings pages: the category names the sidebar of the Settings screen shows, the
 * rows of each page (the catalogue's desktop rows, in catalogue order) and the controls of each row.
 */
object SettingsRows {
    /** The categories shown on the desktop, in the catalogue's enum order. */
    val categories: List<SettingCategory> = SettingCategory.entries.filter { it.appliesTo(Platform.DESKTOP) }

    /** The rows of [category] on the desktop. */
    fun rowsOf(category: SettingCategory): List<SettingItem> =
        SettingsCatalog.filterForPlatform(Platform.DESKTOP, includeAdvanced = true).filter { it.category == category }

    /** The desktop rows matching [query], by label, keyword or the category's name as shown. */
    fun search(query: String): List<SettingItem> = SettingsCatalog.search(query, Platform.DESKTOP, labelOf = ::categoryLabel)

    /** The controls of [item]; empty for a row the desktop has nothing for. */
    fun controlsOf(item: SettingItem): List<RowControl> = controls["${item.category.name}/${item.label}"].orEmpty()

    /** The name a category is shown under. */
    fun categoryLabel(category: SettingCategory): String = when (category) {
        // An exhaustive when with no else branch: adding a SettingCategory entry stops the build
        // until it gets a label here. search passes this function as labelOf, so a query is
        // matched against these strings for a category, not against the enum names.
        SettingCategory.SERVER -> "Server"
        // SAVED_SERVERS is a category of its own, so its rows are keyed SAVED_SERVERS/... in the
        // controls map even though they deal with servers.
        SettingCategory.SAVED_SERVERS -> "Saved Servers"
        SettingCategory.SERVER_HEALTH -> "Server Health"
        SettingCategory.LIBRARY_DATA -> "Library & Data"
        // The shown label differs from the enum name. The controls map still keys these rows by
        // ARTIST_DISPLAY, because controlsOf builds its key from category.name, never from this
        // label.
        SettingCategory.ARTIST_DISPLAY -> "Artists & Albums"
        // SettingsOverlays.openFeature opens this category, and LYRICS, straight from the setup
        // wizard's feature cards.
        SettingCategory.PLAYBACK -> "Playback"
        SettingCategory.REPLAY_GAIN -> "ReplayGain"
        SettingCategory.CROSSFADE -> "Crossfade"
        SettingCategory.EQUALIZER -> "Equalizer"
        SettingCategory.APPEARANCE -> "Appearance"
        SettingCategory.NOW_PLAYING -> "Now Playing"
        SettingCategory.LYRICS -> "Lyrics"
        SettingCategory.JUMP -> "Jump Buttons"
        // The map keys this page's rows by DOWNLOADS. The row named like the page holds only the
        // Cache button.
        SettingCategory.DOWNLOADS -> "Downloads & Storage"
        // Shown as Speakers, and the one row mapped for it, CAST/Speakers, holds only a note
        // pointing to the player bar.
        SettingCategory.CAST -> "Speakers"
        SettingCategory.MUSIC_DATA -> "Music Data"
        SettingCategory.LAST_FM -> "Last.fm"
        SettingCategory.LISTEN_BRAINZ -> "ListenBrainz"
        // The Stats row holds two Open controls, Year in Review then Time Machine, in that order.
        SettingCategory.STATS -> "Stats"
        SettingCategory.LANGUAGE -> "Language"
        // This page holds only a note. The licence wall and the trial reminder come from
        // LicenceHost, and licenceScreen decides them, not these rows.
        SettingCategory.LICENCE -> "Licence"
        // Each logging row switches one name in diagnosticChannels through the channel helper.
        // Record everything reads as on only when every channel from LogEntry.all() is in the set.
        // Switching it on stores all of them, and switching it off empties the set, including any
        // channel no single row covers.
        SettingCategory.TROUBLESHOOTING -> "Troubleshooting"
        // The Version row opens What's New and Run setup again. The other About rows open the
        // acknowledgements and the developer's sheet, or show the privacy note.
        SettingCategory.ABOUT -> "About"
        SettingCategory.SIDEBAR -> "Sidebar"
        SettingCategory.KEYBOARD_SHORTCUTS -> "Keyboard Shortcuts"
        SettingCategory.ROCKBOX -> "Rockbox"
        // The when still needs an arm for every entry, including categories the desktop filter in
        // categories may leave out.
        SettingCategory.ANDROID_AUTO -> "Android Auto"
        SettingCategory.WATCH -> "Watch"
        SettingCategory.WIDGETS -> "Widgets"
    }

    /**
     * label comes last with a null default, so most map entries pass only a getter and a setter.
     * The setter is a lambda with DesktopSettings as its receiver, so an entry such as {
     * copy(offlineOnly = it) } calls copy on the settings being changed, with it as the new switch
     * value.
     */
    private fun toggle(get: (DesktopSettings) -> Boolean, set: DesktopSettings.(Boolean) -> DesktopSettings, label: String? = null) =
        RowControl.Toggle(label, get, set)

    /**
     * T is inferred from options, so get must return the same type. For Remote streaming quality
     * the list starts with null, which makes T an AudioQuality? and offers null under the name As
     * at home. name only labels an option; the value stored is the option itself, so the Rockbox
     * bitrate pick stores 192, shown as "192 kbps".
     */
    private fun <T> pick(options: List<T>, name: (T) -> String, get: (DesktopSettings) -> T, set: DesktopSettings.(T) -> DesktopSettings, label: String? = null) =
        RowControl.Pick(label, options, name, get, set)

    /**
     * A wrapper that keeps map entries short, with the button text first and the target second.
     */
    private fun open(action: String, target: SettingsTarget) = RowControl.Open(action, target)

    /**
     * A Note has neither getter nor setter, so a row made only of notes changes nothing in
     * DesktopSettings.
     */
    private fun note(text: String) = RowControl.Note(text)

    /** A diagnostic log channel on or off; "Record everything" is all of them. */
    private fun channel(name: String) = toggle({ name in it.diagnosticChannels }, { on ->
        copy(diagnosticChannels = if (on) diagnosticChannels + name else diagnosticChannels - name)
    })

    /**
     * Turns an enum constant's name into a label. "ABC_DEF" is lowercased to "abc_def", split into
     * ["abc", "def"], joined as "abc def" and becomes "Abc def". Only the first letter is
     * capitalised. Locale.ROOT keeps the casing the same whatever the system locale is.
     */
    private fun title(name: String) = name.lowercase(Locale.ROOT).split('_').joinToString(" ").replaceFirstChar { it.titlecase(Locale.ROOT) }

    /** The log channels the Troubleshooting rows switch. */
    val diagnosticChannels = LogEntry.all().map { it.channel }

    /**
     * Sizes in MiB turned into bytes. 256 becomes 268,435,456 and 65536 becomes 68,719,476,736.
     * That last value is past Int's range, which is why the 1024L keeps each product a Long.
     */
    private val cacheLimits = listOf(256, 512, 1024, 2048, 4096, 8192, 16384, 65536).map { it * 1024L * 1024L }

    /**
     * Each key must be the category's enum name, a slash, then the catalogue item's label exactly
     * as controlsOf builds it, with case and punctuation included. A key that does not match
     * leaves that row with an empty list and no error. The controls of a row are returned in list
     * order. Some getters derive their value: Most Played falls back to the Top Songs flag while
     * its own field is null, and Colour intensity shows a strength of 0.35 as 35. The Audio output
     * setter also clears audioOutputDevice.
     */
    private val controls: Map<String, List<RowControl>> = mapOf(
        // Server
        "SERVER/Server" to listOf(note("The server signed in to, shown above. Signing in to another one starts from the sign-in screen.")),
        "SERVER/Server addresses" to listOf(open("Edit", SettingsTarget.SERVER_ADDRESSES)),
        "SERVER/Server information" to listOf(open("Open", SettingsTarget.SERVER_INFORMATION)),
        "SERVER/Library statistics" to listOf(open("Open", SettingsTarget.LIBRARY_STATISTICS)),
        "SERVER/Libraries" to listOf(open("Choose", SettingsTarget.LIBRARIES)),
        "SERVER/Import client certificate" to listOf(note("A .p12 or .pfx certificate is picked on the sign-in screen, with its password.")),
        "SERVER/Reset pairing" to listOf(open("Sign out", SettingsTarget.RESET_PAIRING)),
        "SAVED_SERVERS/Saved Servers" to listOf(open("Manage", SettingsTarget.SAVED_SERVERS)),
        "SAVED_SERVERS/Save Current Server" to listOf(open("Save", SettingsTarget.SAVE_CURRENT_SERVER)),
        // Server health
        "SERVER_HEALTH/Artist images" to listOf(open("Details", SettingsTarget.HEALTH_ARTIST_IMAGES)),
        "SERVER_HEALTH/Lyrics coverage" to listOf(open("Details", SettingsTarget.HEALTH_LYRICS)),
        "SERVER_HEALTH/Album covers" to listOf(open("Details", SettingsTarget.HEALTH_ALBUM_COVERS)),
        "SERVER_HEALTH/Run check" to listOf(open("Run", SettingsTarget.RUN_HEALTH_CHECK)),
        // Library & data
        "LIBRARY_DATA/Library Sync" to listOf(open("Open", SettingsTarget.LIBRARY_SYNC)),
        "LIBRARY_DATA/Offline Library" to listOf(open("Open", SettingsTarget.OFFLINE_LIBRARY)),
        "LIBRARY_DATA/Browse Scrobbles" to listOf(open("Open", SettingsTarget.BROWSE_SCROBBLES)),
        "LIBRARY_DATA/Manage Exclusions" to listOf(note("A song, album or artist is kept out of scrobbling from its menu: Don't Scrobble.")),
        "LIBRARY_DATA/Shuffle Exclusions" to listOf(note("A song, album or artist is kept out of shuffle from its menu: Skip in Shuffle.")),
        "LIBRARY_DATA/Metadata Corrections" to listOf(open("Open", SettingsTarget.METADATA_CORRECTIONS)),
        "LIBRARY_DATA/Library Doctor" to listOf(note("The Library Doctor has its own page in the sidebar.")),
        "LIBRARY_DATA/Group playlists into folders" to listOf(
            toggle({ it.playlistFolders }, { copy(playlistFolders = it) }),
            pick(listOf("/", "\\", "|", " - ", "::"), { "\"$it\"" }, { it.playlistFolderSeparator }, { copy(playlistFolderSeparator = it) }, "Separator"),
        ),
        "LIBRARY_DATA/Hide RenleVo Mixes in Playlists" to listOf(toggle({ it.hideMixesInPlaylists }, { copy(hideMixesInPlaylists = it) })),
        // Artists and albums
        "ARTIST_DISPLAY/Genre Tree From Tags" to listOf(
            toggle({ it.genreTree }, { copy(genreTree = it) }),
            pick(listOf(" - ", "/", ";", ":"), { "\"$it\"" }, { it.genreSeparator }, { copy(genreSeparator = it) }, "Separator"),
        ),
        "ARTIST_DISPLAY/Artist Display" to listOf(
            toggle({ it.showAllAlbumArtists }, { copy(showAllAlbumArtists = it) }, "Show all album artists"),
            toggle({ it.artistOnEveryTrack }, { copy(artistOnEveryTrack = it) }, "Artist on every track"),
        ),
        "ARTIST_DISPLAY/Show Bio on Artist Pages" to listOf(toggle({ it.showBioOnArtistPages }, { copy(showBioOnArtistPages = it) })),
        "ARTIST_DISPLAY/Show Top Songs on Artist Pages" to listOf(toggle({ it.showTopSongsOnArtistPages }, { copy(showTopSongsOnArtistPages = it) })),
        "ARTIST_DISPLAY/Show Your Most Played on Artist Pages" to listOf(
            toggle({ it.showMostPlayedOnArtistPages ?: it.showTopSongsOnArtistPages }, { copy(showMostPlayedOnArtistPages = it) }),
        ),
        "ARTIST_DISPLAY/Show Bio on Album Pages" to listOf(toggle({ it.showBioOnAlbumPages }, { copy(showBioOnAlbumPages = it) })),
        "ARTIST_DISPLAY/Popular songs" to listOf(
            pick(PopularTrackSource.entries, { when (it) { PopularTrackSource.LAST_FM -> "Last.fm"; PopularTrackSource.LISTENBRAINZ -> "ListenBrainz"; PopularTrackSource.OFF -> "Off" } },
                { it.popularTrackSource }, { copy(popularTrackSource = it) }),
        ),
        "ARTIST_DISPLAY/Group discography by release type" to listOf(toggle({ it.groupDiscographyByReleaseType }, { copy(groupDiscographyByReleaseType = it) })),
        "ARTIST_DISPLAY/Show Upcoming Concerts on Artist Pages" to listOf(toggle({ it.showUpcomingConcertsOnArtist }, { copy(showUpcomingConcertsOnArtist = it) })),
        // Playback
        "PLAYBACK/Stop at the end" to listOf(toggle({ it.playback.stopAtEndOfQueue }, { copy(playback = playback.copy(stopAtEndOfQueue = it)) })),
        "PLAYBACK/Direct Playback" to listOf(toggle({ it.playback.directPlayback }, { copy(playback = playback.copy(directPlayback = it)) })),
        "PLAYBACK/Open Now Playing when you press play" to listOf(toggle({ it.playback.openNowPlayingOnPlay }, { copy(playback = playback.copy(openNowPlayingOnPlay = it)) })),
        "PLAYBACK/Offline Mode" to listOf(toggle({ it.offlineOnly }, { copy(offlineOnly = it) })),
        "PLAYBACK/Prefer Downloaded Music" to listOf(toggle({ it.playback.preferDownloads }, { copy(playback = playback.copy(preferDownloads = it)) })),
        "PLAYBACK/Stream quality" to listOf(pick(AudioQuality.entries, { it.label }, { it.quality.unmetered }, { copy(quality = quality.copy(unmetered = it)) })),
        "PLAYBACK/Remote streaming quality" to listOf(
            pick(listOf<AudioQuality?>(null) + AudioQuality.entries, { it?.label ?: "As at home" }, { it.quality.remote }, { copy(quality = quality.copy(remote = it)) }),
        ),
        "PLAYBACK/Download quality" to listOf(pick(AudioQuality.entries, { it.label }, { it.quality.downloads }, { copy(quality = quality.copy(downloads = it)) })),
        "PLAYBACK/Gapless playback" to listOf(toggle({ it.playback.gapless }, { copy(playback = playback.copy(gapless = it)) })),
        "PLAYBACK/Fade on pause and play" to listOf(toggle({ it.pauseFade.enabled }, { copy(pauseFade = pauseFade.copy(enabled = it)) })),
        "PLAYBACK/Fade duration" to listOf(
            pick(listOf(0.25, 0.5, 1.0, 1.5, 2.0, 3.0), { "$it s" }, { it.pauseFade.durationSeconds }, { copy(pauseFade = pauseFade.copy(durationSeconds = it)) }),
        ),
        "PLAYBACK/Continue on This Device card" to listOf(toggle({ it.playback.showContinueCard }, { copy(playback = playback.copy(showContinueCard = it)) })),
        "PLAYBACK/Pause other devices on handoff" to listOf(toggle({ it.playback.handoffPause }, { copy(playback = playback.copy(handoffPause = it)) })),
        "PLAYBACK/Audio output" to listOf(
            pick(listOf(null, "pulse", "alsa", "jack"), { it ?: "System default" }, { it.audioOutputModule }, { copy(audioOutputModule = it, audioOutputDevice = null) }),
        ),
        "PLAYBACK/Shuffle Mix: choose the first song" to listOf(
            toggle({ it.playback.shuffleMixChoosesFirstSong }, { copy(playback = playback.copy(shuffleMixChoosesFirstSong = it)) }),
        ),
        // ReplayGain, crossfade, equalizer
        "REPLAY_GAIN/ReplayGain" to listOf(pick(ReplayGainMode.entries, { title(it.name) }, { it.replayGain.mode }, { copy(replayGain = replayGain.copy(mode = it)) })),
        "REPLAY_GAIN/Preamp" to listOf(
            RowControl.Step(null, -15..15, 1, { "$it dB" }, { it.replayGain.preampDb.toInt() }, { copy(replayGain = replayGain.copy(preampDb = it.toFloat())) }),
        ),
        "REPLAY_GAIN/Prevent clipping" to listOf(toggle({ it.replayGain.preventClipping }, { copy(replayGain = replayGain.copy(preventClipping = it)) })),
        "CROSSFADE/Crossfade" to listOf(
            toggle({ it.crossfade.enabled }, { copy(crossfade = crossfade.copy(enabled = it)) }),
            RowControl.Step("Overlap", Crossfade.RANGE.start.toInt()..Crossfade.RANGE.endInclusive.toInt(), 1, { "$it s" },
                { it.crossfade.seconds.toInt() }, { copy(crossfade = crossfade.copy(seconds = it.toFloat())) }),
        ),
        "EQUALIZER/Equalizer" to listOf(
            toggle({ it.equalizer.enabled }, { copy(equalizer = equalizer.copy(enabled = it)) }),
            pick(EqualizerPreset.entries, { title(it.name) }, { it.equalizer.preset }, { copy(equalizer = equalizer.copy(preset = it)) }, "Preset"),
        ),
        // Troubleshooting
        "TROUBLESHOOTING/Troubleshooting" to listOf(note("Logging records what the chosen parts of RenleVo do, to send with a bug report.")),
        "TROUBLESHOOTING/Playback logging" to listOf(channel("playback")),
        "TROUBLESHOOTING/Downloads logging" to listOf(channel("downloads")),
        "TROUBLESHOOTING/Artwork logging" to listOf(channel("artwork")),
        "TROUBLESHOOTING/Scrobbling and sync logging" to listOf(channel("sync")),
        "TROUBLESHOOTING/Casting logging" to listOf(channel("cast")),
        "TROUBLESHOOTING/Record everything" to listOf(
            toggle({ it.diagnosticChannels.containsAll(diagnosticChannels) }, { on -> copy(diagnosticChannels = if (on) SettingsRows.diagnosticChannels.toSet() else emptySet()) }),
        ),
        "TROUBLESHOOTING/Prepare log" to listOf(open("Prepare", SettingsTarget.PREPARE_LOG)),
        // Appearance
        "APPEARANCE/Theme" to listOf(pick(ThemeMode.entries, ::themeLabel, { it.appearance }, { copy(appearance = it) })),
        "APPEARANCE/Text size" to listOf(
            RowControl.Step(null, TextSizeScale.PERCENT_RANGE, 10, { "$it%" }, { it.textSizePercent }, { copy(textSizePercent = TextSizeScale.from(it)) }),
        ),
        "APPEARANCE/Lyrics and queue panel" to listOf(pick(RightPanelStyle.entries, { title(it.name) }, { it.rightPanelStyle }, { copy(rightPanelStyle = it) })),
        "APPEARANCE/Accent colour" to listOf(note("Pick a swatch or type a colour above.")),
        "APPEARANCE/Frosted glass" to listOf(toggle({ it.frostedWindow }, { copy(frostedWindow = it) })),
        "APPEARANCE/Reduce motion" to listOf(note("RenleVo follows the reduce-motion setting of your desktop.")),
        "APPEARANCE/Show tray icon" to listOf(toggle({ it.showTrayIcon }, { copy(showTrayIcon = it) })),
        "APPEARANCE/Start minimized to tray" to listOf(
            toggle({ it.startMinimizedToTray }, { copy(startMinimizedToTray = it) }),
            toggle({ it.startAtLogin }, { copy(startAtLogin = it) }, "Start at login"),
        ),
        "APPEARANCE/Track artwork on radio" to listOf(toggle({ it.radioTrackArtwork }, { copy(radioTrackArtwork = it) })),
        "APPEARANCE/Animate artwork when you swipe" to listOf(toggle({ it.library.animateArtworkOnSwipe }, { copy(library = library.copy(animateArtworkOnSwipe = it)) })),
        "APPEARANCE/Animate artwork when the song changes" to listOf(
            toggle({ it.library.animateArtworkOnChange }, { copy(library = library.copy(animateArtworkOnChange = it)) }),
        ),
        "APPEARANCE/Artwork" to listOf(toggle({ it.artworkFit }, { copy(artworkFit = it) }, "Fit non-square artwork")),
        "APPEARANCE/Artist pages" to listOf(pick(ArtworkTreatment.entries, { it.label }, { it.artistPageArtworkTreatment }, { copy(artistPageArtworkTreatment = it) })),
        "APPEARANCE/Album pages" to listOf(pick(ArtworkTreatment.entries, { it.label }, { it.artworkTreatment }, { copy(artworkTreatment = it) })),
        "APPEARANCE/Look & Feel" to listOf(
            pick(ArtworkTint.entries, { it.label }, { ArtworkTint.from(it.artworkTreatment, it.artworkLook) }, { copy(artworkLook = it.storageKey) }),
        ),
        "APPEARANCE/Larger artwork in grids" to listOf(toggle({ it.largerGridArtwork }, { copy(largerGridArtwork = it) })),
        "APPEARANCE/Album Versions" to listOf(
            pick(AlbumVersionDisplay.entries, { title(it.name) }, { it.library.albumVersionDisplay }, { copy(library = library.copy(albumVersionDisplay = it)) }),
        ),
        "APPEARANCE/Dim version text in song titles" to listOf(toggle({ it.library.dimTitleVersion }, { copy(library = library.copy(dimTitleVersion = it)) })),
        "APPEARANCE/Home Tiles" to listOf(pick(ArtworkSize.entries, { title(it.name) }, { it.homeTileDensity }, { copy(homeTileDensity = it) })),
        "APPEARANCE/Colour intensity" to listOf(
            RowControl.Step(null, 0..100, 10, { "$it%" }, { (it.artworkTintStrength * 100).toInt() }, { copy(artworkTintStrength = ArtworkTint.normalizeStrength(it / 100.0)) }),
        ),
        // Now Playing and lyrics
        "NOW_PLAYING/Now Playing" to listOf(pick(SidePanel.entries, { title(it.name) }, { it.defaultSidePanel }, { copy(defaultSidePanel = it) }, "Side panel")),
        "NOW_PLAYING/Show quality badge" to listOf(toggle({ it.showQualityBadge }, { copy(showQualityBadge = it) })),
        "NOW_PLAYING/Song cover for compilation tracks" to listOf(toggle({ it.compilationSongCover }, { copy(compilationSongCover = it) })),
        "LYRICS/Lyrics" to listOf(
            pick(KaraokeMode.entries, { it.label }, { it.karaoke }, { copy(karaoke = it) }, "Active line"),
            pick(LyricsSecondaryLine.entries, ::secondLineLabel, { it.lyricsSecondaryLine }, { copy(lyricsSecondaryLine = it) }, "Second line"),
            toggle({ it.lrcLibEnabled }, { copy(lrcLibEnabled = it) }, "Look up missing lyrics online"),
            open("Lyrics picks", SettingsTarget.LYRICS_PICKS),
        ),
        "LYRICS/Text size" to listOf(pick(LyricsTextSize.entries, { title(it.name) }, { it.lyricsTextSize }, { copy(lyricsTextSize = it) })),
        "LYRICS/Active line colour" to listOf(
            pick(LyricsActiveLineColor.entries, { if (it == LyricsActiveLineColor.DEFAULT) "Accent" else "White" }, { it.lyricsActiveLineColor }, { copy(lyricsActiveLineColor = it) }),
        ),
        "LYRICS/Blur distant lines" to listOf(toggle({ it.blurDistantLyricLines }, { copy(blurDistantLyricLines = it) })),
        "JUMP/Jump Buttons" to listOf(
            pick(JumpInterval.entries, { if (it == JumpInterval.OFF) "Off" else "${it.seconds} seconds" }, { JumpInterval.from(it.jumpIntervalSeconds) }, { copy(jumpIntervalSeconds = it.seconds) }),
        ),
        // Downloads and storage
        "DOWNLOADS/Downloads & Storage" to listOf(open("Cache", SettingsTarget.CACHE)),
        "DOWNLOADS/Cache artwork" to listOf(toggle({ it.library.cacheArtwork }, { copy(library = library.copy(cacheArtwork = it)) })),
        "DOWNLOADS/Cache limit" to listOf(
            pick(cacheLimits, { Formatters.formatBytes(it) }, { it.library.cacheSizeLimitBytes }, { copy(library = library.copy(cacheSizeLimitBytes = ByteSizes.of(it))) }),
        ),
        "DOWNLOADS/Keep streamed songs" to listOf(toggle({ it.playback.keepStreamedSongs }, { copy(playback = playback.copy(keepStreamedSongs = it)) })),
        "DOWNLOADS/Download folder" to listOf(note("Downloads are kept in the downloads folder inside the data folder.")),
        // Services and data
        "CAST/Speakers" to listOf(note("Speakers on the network are picked from the player bar's Play On button.")),
        "MUSIC_DATA/Music Data" to listOf(
            pick(PreferredEnrichmentSource.entries, { when (it) { PreferredEnrichmentSource.BEST_AVAILABLE -> "Best available"; PreferredEnrichmentSource.LAST_FM -> "Last.fm"; PreferredEnrichmentSource.LISTENBRAINZ -> "ListenBrainz" } },
                { it.similarArtistsSource }, { copy(similarArtistsSource = it) }, "Similar artists from"),
        ),
        "LAST_FM/Last.fm" to listOf(note("Link your Last.fm account below.")),
        "LAST_FM/Last.fm gateway" to listOf(note("RenleVo talks to Last.fm directly; no gateway is used.")),
        "LISTEN_BRAINZ/ListenBrainz" to listOf(note("Link your ListenBrainz account below with its user token.")),
        "LISTEN_BRAINZ/Your Mixes on Home" to listOf(toggle({ it.showYourMixesOnHome }, { copy(showYourMixesOnHome = it) })),
        "STATS/Stats" to listOf(open("Year in Review", SettingsTarget.YEAR_IN_REVIEW), open("Time Machine", SettingsTarget.TIME_MACHINE)),
        "LANGUAGE/Language" to listOf(note("RenleVo for the desktop is in English.")),
        "LICENCE/Licence" to listOf(note("The licence this copy holds is shown above.")),
        "ABOUT/Version" to listOf(open("What's New", SettingsTarget.WHATS_NEW), open("Run setup again", SettingsTarget.RUN_SETUP_AGAIN)),
        "ABOUT/Acknowledgements" to listOf(open("Open", SettingsTarget.ACKNOWLEDGEMENTS)),
        "ABOUT/Privacy" to listOf(note("RenleVo talks only to your server and to the services you link. It has no analytics and no tracking.")),
        "ABOUT/More From Alex Sample" to listOf(open("Open", SettingsTarget.MORE_FROM_DEVELOPER)),
        // Sidebar
        "SIDEBAR/Sidebar" to listOf(note("Show or hide each sidebar row below.")),
        "SIDEBAR/Library Doctor" to listOf(note("The Library Doctor row sits in the Library section when it is shown.")),
        "SIDEBAR/Show Library Doctor in the sidebar" to listOf(note("Switched below; the Library Doctor keeps this with its own settings.")),
        // Rockbox
        "ROCKBOX/NaviSyncRock" to listOf(note("A Rockbox player that is plugged in gets its own page in the sidebar.")),
        "ROCKBOX/Send Format" to listOf(pick(RockboxMapper.formatNames, RockboxMapper::formatDisplayName, { it.rockboxFormat }, { copy(rockboxFormat = it) })),
        "ROCKBOX/Bitrate" to listOf(pick(listOf(96, 128, 160, 192, 256, 320), { "$it kbps" }, { it.rockboxBitrate }, { copy(rockboxBitrate = it) })),
        "ROCKBOX/Album art size" to listOf(pick(listOf(100, 150, 200, 300, 500), { "$it px" }, { it.rockboxArtSize }, { copy(rockboxArtSize = it) })),
        "ROCKBOX/On duplicate" to listOf(pick(listOf(false, true), { if (it) "Overwrite" else "Skip" }, { it.rockboxOverwriteDuplicates }, { copy(rockboxOverwriteDuplicates = it) })),
        "ROCKBOX/Automatic Sync" to listOf(toggle({ it.rockboxAutoSync }, { copy(rockboxAutoSync = it) })),
        "ROCKBOX/Also read the player back to your server first" to listOf(toggle({ it.rockboxAutoSyncReadBack }, { copy(rockboxAutoSyncReadBack = it) })),
        "ROCKBOX/Tracks at once" to listOf(RowControl.Step(null, 1..4, 1, { "$it" }, { it.rockboxTracksAtOnce }, { copy(rockboxTracksAtOnce = it) })),
    )

    /** The accent in effect as six hex digits, the default when none is set. */
    fun accentHex(settings: DesktopSettings): String = (settings.accent ?: ThemeColors.DEFAULT_ACCENT).hex
}
