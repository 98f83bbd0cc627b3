package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.android.model.ArtworkTreatment

/**
 * Progress is a fraction, not a percent: 0.55 means just over half.
 */
private data class SetupStep(
    val title: String,
    val subtitle: String,
    val progress: Float,
    val icon: ImageVector,
)

/**
 * Where a feature card sends the user.
 */
private enum class FeatureTarget {
    /**
     * Cards list these targets in their own order, so reordering the enum does not change card
     * order.
     */
    MIXES_PLUGIN,
    DOWNLOADS,
    ROCKBOX_PAGE,
    PLAYBACK_SETTINGS,
    LYRICS_SETTINGS,
}

/**
 * Progress rises down the list (0.08, 0.55, 0.78) and never reaches 1, so no step reads as
 * finished.
 */
private val steps = listOf(
    SetupStep("Night Drive", "Copper Room", 0.08f, Icons.Filled.MusicNote),
    SetupStep("Ivy Lane", "Rosalind Vale", 0.55f, Icons.Filled.Album),
    SetupStep("Long Way Down", "The Ninth Hour", 0.78f, Icons.Filled.Mic),
)

/**
 * Target picks where the card sends the user.
 */
private data class DiscoveryCard(
    val icon: ImageVector,
    val title: String,
    val body: String,
    val target: FeatureTarget,
)

/**
 * Every FeatureTarget appears in exactly one card, so a new target or a removed card leaves a
 * target with no card or one with two.
 */
private val featureCards = listOf(
    DiscoveryCard(
        icon = Icons.Filled.ArrowCircleDown,
        title = "Offline and downloads",
        body = "Download albums and playlists, then play them anywhere: no signal, no server, and the whole library still in the sidebar.",
        target = FeatureTarget.DOWNLOADS,
    ),
    DiscoveryCard(
        icon = Icons.Filled.Tune,
        title = "Direct Playback",
        body = "A bit-perfect path: the untouched file from your server, with the equalizer, ReplayGain and crossfade out of the way.",
        target = FeatureTarget.PLAYBACK_SETTINGS,
    ),
    DiscoveryCard(
        icon = Icons.Filled.PhoneIphone,
        title = "NaviSyncRock",
        body = "Send music from your server to a Rockbox iPod from this app: transcoding, album art and playlists handled, plays sync back.",
        target = FeatureTarget.ROCKBOX_PAGE,
    ),
    DiscoveryCard(
        icon = Icons.Filled.Lyrics,
        title = "Lyrics and karaoke",
        body = "Synced lyrics with word-by-word karaoke, plus on-device pronunciation under each line.",
        target = FeatureTarget.LYRICS_SETTINGS,
    ),
    DiscoveryCard(
        icon = Icons.Filled.AutoAwesome,
        title = "RenleVo Mixes plugin",
        body = "A free plugin for your Navidrome server. With it installed, RenleVo lights up personal mix shelves built from your own listening.",
        target = FeatureTarget.MIXES_PLUGIN,
    ),
)

/** Returns a copy with both artwork treatments set to [model]. */
fun PlaybackSettings.withModel(model: ArtworkTreatment): PlaybackSettings =
    copy(
        playbackArtworkTreatment = model,
        physicalArtworkTreatment = model,
    )
