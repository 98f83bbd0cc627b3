package app.renlevo.desktop.data

import app.renlevo.android.model.AccentColor
import app.renlevo.android.model.AlbumTitleDisplay
import app.renlevo.android.model.AppearanceSettings
import app.renlevo.android.model.ArtworkTreatment
import app.renlevo.android.model.ByteSizes
import app.renlevo.android.model.Crossfade
import app.renlevo.android.model.CustomEqualizerPreset
import app.renlevo.android.model.DuckBehavior
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.KaraokeMode
import app.renlevo.android.model.LibrarySettings
import app.renlevo.android.model.LyricsActiveLineColor
import app.renlevo.android.model.LyricsAnimationSpeed
import app.renlevo.android.model.LyricsSecondaryLine
import app.renlevo.android.model.LyricsTextSize
import app.renlevo.android.model.OfflineLibraryFrequency
import app.renlevo.android.model.PlaybackPreferences
import app.renlevo.android.model.PopularTrackSource
import app.renlevo.android.model.PreferredEnrichmentSource
import app.renlevo.android.model.QualitySettings
import app.renlevo.android.model.ReplayGainSettings

/**
 * Desktop settings document with the defaults of every setting.
 */
data class DesktopSettings(
    // Appearance / visuals.
    val appearance: ThemeMode = ThemeMode.DARK,
    val tuiTheme: String = "renlevo",
    val quality: QualitySettings = QualitySettings(),

    // Playback.
    val playback: PlaybackPreferences = PlaybackPreferences(),
    val library: LibrarySettings = LibrarySettings(),
    val crossfade: Crossfade = Crossfade(),
    val pauseFade: AppearanceSettings = AppearanceSettings.defaultValue(),
    val replayGain: ReplayGainSettings = ByteSizes.defaultReplayGain(),
    val equalizer: EqualizerSettings = ByteSizes.defaultEqualizer(),
    val equalizerPresets: List<CustomEqualizerPreset> = emptyList(),
    val karaoke: KaraokeMode = ByteSizes.defaultKaraoke(),
    val lyricsSecondaryLine: LyricsSecondaryLine = LyricsSecondaryLine.OFF,
    val accent: AccentColor? = null,
    val artworkFit: Boolean = false,
    val radioTrackArtwork: Boolean = true,
    val recentlyReleasedUnplayedOnly: Boolean = false,
    /** RenleVo's own mix playlists are left out of the playlist lists. */
    val hideMixesInPlaylists: Boolean = false,
    val jumpIntervalSeconds: Int = 0,
    val jumpLibraryIds: List<String> = emptyList(),
    val audioOutputModule: String? = null,
    val diagnosticChannels: Set<String> = emptySet(),
    val audioOutputDevice: String? = null,
    val interruption: DuckBehavior = DuckBehavior.DUCK,

    // Offline / cache routing.
    val offlineOnly: Boolean = false,
    val downloadsGrouping: String = "BY_ALBUM",

    val lastFmUsername: String? = null,

    // Shell-state & lists.
    val pinnedPlaylistIds: List<String> = emptyList(),
    val sidebarOrder: List<String> = emptyList(),
    val hiddenDestinations: List<String> = emptyList(),

    // Layout extras.
    val sidebarWidth: Int = 240,
    val outputVolume: Float = 1.0f,
    val composersAvailable: Boolean? = null,

    // Home shelves.
    val homeSectionOrder: List<String> = emptyList(),
    val hiddenHomeSections: List<String> = emptyList(),
    val hiddenSmartShelves: List<String> = emptyList(),
    val yearInReviewDismissedYear: Int? = null,

    val rockboxGrantedVolumes: List<String> = emptyList(),
    val rockboxDonationShown: Boolean = false,

    val frostedWindow: Boolean = false,
    val frostIntensity: Float = 0.92f,

    val similarArtistsSource: PreferredEnrichmentSource = PreferredEnrichmentSource.BEST_AVAILABLE,
    val showQualityBadge: Boolean = true,
    val compilationSongCover: Boolean = false,
    val lrcLibEnabled: Boolean = false,
    val nowPlayingTimeDisplay: String = "REMAINING",
    val showListenerCounts: Boolean = true,
    val hideEntriesNotInLibrary: Boolean = false,
    val lyricsAnimationSpeed: LyricsAnimationSpeed = LyricsAnimationSpeed.defaultValue(),
    val lyricsTextSize: LyricsTextSize = LyricsTextSize.defaultValue(),
    val lyricsActiveLineColor: LyricsActiveLineColor = LyricsActiveLineColor.defaultValue(),
    val blurDistantLyricLines: Boolean = true,
    val pinnedPlaylistsCollapsed: Boolean = false,

    val offlineLibraryEnabled: Boolean = false,
    val offlineLibraryFrequency: OfflineLibraryFrequency = OfflineLibraryFrequency.DAILY,
    val offlineLibraryWifiOnly: Boolean = true,
    val offlineLibraryKeepAwake: Boolean = false,
    val offlineLibraryFloorGb: Int = 2,
    val offlineLibraryLastRunMs: Long? = null,
    val offlineLibraryStatus: String? = null,

    val openInMiniPlayerOnLaunch: Boolean = false,
    val showTrayIcon: Boolean = true,
    val startMinimizedToTray: Boolean = false,
    /** RenleVo is started when the user logs in; with [startMinimizedToTray] that start goes to the tray. */
    val startAtLogin: Boolean = false,

    val setupWizardPending: Boolean = false,
    val setupWizardCompleted: Boolean = false,

    val albumTitleDisplay: AlbumTitleDisplay = AlbumTitleDisplay.CONCISE,
    val genreTreeMode: String = "literal",
    val rockboxFormat: String = "mp3",
    val rockboxBitrate: Int = 192,
    val rockboxArtSize: Int = 200,
    val rockboxOverwriteDuplicates: Boolean = false,
    val rockboxAutoSync: Boolean = false,
    val rockboxAutoSyncReadBack: Boolean = true,
    val rockboxTracksAtOnce: Int = 3,
    val rockboxFolderLayout: String = "artistAlbum",
    val rockboxFolderTemplate: String =
        "%albumartist%/%year% - %album%/%track% %title%",

    val showTopTags: Boolean = true,
    val showSimilarArtists: Boolean = true,
    val autoMixSource: PreferredEnrichmentSource = PreferredEnrichmentSource.BEST_AVAILABLE,
    val showSimilarAlbums: Boolean = true,
    val showOnLastFmMenu: Boolean = true,
    val showMadeForYouShelf: Boolean = true,
    val showYourLastFmShelf: Boolean = true,
    /** Off by default. */
    val syncFavoritesWithLastFm: Boolean = false,
    val showYourListenBrainzShelf: Boolean = true,
    val showOnListenBrainzMenu: Boolean = true,
    val showYourMixesOnHome: Boolean = true,
    val syncFavoritesWithListenBrainz: Boolean = true,

    val showAllAlbumArtists: Boolean = true,
    val artistOnEveryTrack: Boolean = true,
    val genreTree: Boolean = false,
    val playlistFolders: Boolean = false,
    val playlistFolderSeparator: String = "/",
    val genreSeparator: String = " - ",
    val uiScalePercent: Int? = null,
    /** App-wide text size in percent. */
    val textSizePercent: Int = 100,
    val desktopSearch: Boolean = false,
    val desktopSearchScope: app.renlevo.android.model.SearchSettings.DesktopSearchScope =
        app.renlevo.android.model.SearchSettings.DesktopSearchScope.defaultValue(),
    val markPlayedAlbums: Boolean = false,
    val showTopSongsOnArtistPages: Boolean = true,
    val showMostPlayedOnArtistPages: Boolean? = null,
    val showBioOnArtistPages: Boolean = true,
    val showBioOnAlbumPages: Boolean = true,
    val groupDiscographyByReleaseType: Boolean = true,
    val popularTrackSource: PopularTrackSource = PopularTrackSource.defaultValue(),

    val artworkTreatment: ArtworkTreatment = ArtworkTreatment.defaultValue(),
    val artistPageArtworkTreatment: ArtworkTreatment = ArtworkTreatment.defaultValue(),
    /** Stored raw artwork look. */
    val artworkLook: String? = null,
    val artworkTintStrength: Double = 0.5,
    val largerGridArtwork: Boolean = false,
    val homeTileDensity: app.renlevo.android.model.ArtworkSize = app.renlevo.android.model.ArtworkSize.default,
    val rightPanelStyle: RightPanelStyle = RightPanelStyle.FLOATING,
    val showUpcomingConcertsOnArtist: Boolean = true,
    val defaultSidePanel: SidePanel = SidePanel.NONE,
    /** Last side panel the Now Playing view had open; null when none was recorded. */
    val nowPlayingLastPanel: SidePanel? = null,
    val keepWorksTogether: Boolean = true,
    val genreLandingArtists: Boolean = true,

    // List-view sorts (null = the default sort).
    val songsSort: String? = null,
    /** Songs as a sortable table instead of the flat list. Off by default. */
    val songsAsTable: Boolean = false,
    val genresSort: String? = null,
    val playlistsSort: String? = null,
    val playlistOwnerFilters: Map<String, String> = emptyMap(),
    val favoritesTrackSort: String? = null,
    val favoritesArtistSort: String? = null,
    val favoritesAlbumSort: String? = null,
    val playlistTrackSort: String? = null,
    val selectedLibraryIds: List<String> = emptyList(),

    // Account: signed in, and the server signed in to last (no secret).
    val loggedIn: Boolean = false,
    val lastServerUrl: String? = null,
    val lastUsername: String? = null,
)
