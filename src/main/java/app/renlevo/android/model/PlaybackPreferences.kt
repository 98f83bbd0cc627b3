package app.renlevo.android.model

/**
 * User preferences for playback, browsing and streaming. A plain class of Ints/Booleans.
 */
data class PlaybackPreferences(
    val gapless: Boolean = true,
    val scrobble: Boolean = true,
    val scrobbleThresholdPercent: Int = 50,
    val stopAtEndOfQueue: Boolean = false,
    val tapPlaysOneSongOnly: Boolean = false,
    val openNowPlayingOnPlay: Boolean = false,
    val keepAwake: Boolean = false,
    /** Prefer a downloaded copy of a track when one exists. Defaults on. */
    val preferDownloads: Boolean = true,
    /** Prefer a downloaded copy even away from home. Defaults off. */
    val preferDownloadsAwayFromHome: Boolean = false,
    /** Show the "pick up where you left off" dashboard card. Defaults on. */
    val showContinueCard: Boolean = true,
    /** Only show music already downloaded to this device. */
    val downloadedOnlyBrowsing: Boolean = false,
    /** Only show favourites while browsing. */
    val favouritesOnlyBrowsing: Boolean = false,
    /** Pause playback when another app takes audio focus. Defaults on. */
    val handoffPause: Boolean = true,
    /** Keep a streamed track in the offline cache as it plays. Defaults off. */
    val keepStreamedSongs: Boolean = false,
    /** Remember where a playlist was left off. Defaults on. */
    val rememberPlaylistPosition: Boolean = true,
    /** Request a server-side transcode when streaming. Defaults off. */
    val transcodeOnStream: Boolean = false,
    /** Play the original file without transcoding. Defaults off. */
    val directPlayback: Boolean = false,
    /** Minutes of music the sleep timer allows. */
    val sleepTimerMinutes: Int = 30,
    /** Return to the Now Playing screen when coming back to the app. Defaults off. */
    val openNowPlayingOnReturn: Boolean = false,
    /** Start a shuffle mix on a randomly chosen song. Defaults off. */
    val shuffleMixChoosesFirstSong: Boolean = false,
)
