/*
 * Holds fixed content for tip and feature cards: two data classes and one singleton with two
 * read-only lists, built together the first time the object is accessed. Each tip pairs a title
 * and a body text with a Material icon. Each feature card does the same and may also carry a link.
 * Both lists keep source order, so callers get the entries in the order they are written here. All
 * text is inline English rather than a lookup through string resources.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Usb
import androidx.compose.ui.graphics.vector.ImageVector

/** A tip of this version: its [title], a [body] that explains it, and an [icon]. */
internal data class DidYouKnowTip(val title: String, val body: String, val icon: ImageVector)

/** A feature card: [title], [subtitle], [icon], and the page it opens ([url]; null: none). */
internal data class FeatureItem(val title: String, val subtitle: String, val icon: ImageVector, val url: String? = null)

/**
 * Singleton whose two lists are initialised once and then shared by every reader.
 */
internal object FeatureCatalog {
    /**
     * Four tips, each with a different icon. The type is inferred as List<DidYouKnowTip>.
     */
    val tips = listOf(
        DidYouKnowTip(
            "Albums by artist, oldest first",
            "A new sort in the Albums menu: every artist together, and each artist's records in the order they came out. The server has no such list, so RenleVo builds it as you scroll.",
            Icons.Filled.SortByAlpha,
        ),
        DidYouKnowTip(
            "The Albums filter asks the server",
            "Type in the filter and RenleVo searches the whole library rather than the page on screen, and the hits come back in the order the sort menu says.",
            Icons.Filled.Search,
        ),
        DidYouKnowTip(
            "The equalizer has its own headroom",
            "A preamp that belongs to the curve rather than to ReplayGain: lift the bands and pull the preamp down so nothing clips. It is saved with a preset.",
            Icons.Filled.GraphicEq,
        ),
        DidYouKnowTip(
            "Decide when a play counts",
            "Settings, Playback: the share of a track you have to hear before it is scrobbled, from a quarter to nine tenths. Four minutes is still enough for a long piece whatever you pick.",
            Icons.Filled.PlaylistPlay,
        ),
    )

    /**
     * Five cards. Only the third and fifth pass a url, and the other three keep the null default.
     * GraphicEq also appears in a tip, so icons are not unique across the two lists.
     */
    val features: List<FeatureItem> = listOf(
        FeatureItem(
            "Offline and downloads",
            "Download albums and playlists, then play them anywhere: no signal, no server, and the whole library still in the sidebar.",
            Icons.Filled.CloudDownload,
        ),
        FeatureItem(
            "Direct Playback",
            "A bit-perfect path: the untouched file from your server, with the equalizer, ReplayGain and crossfade out of the way.",
            Icons.Filled.GraphicEq,
        ),
        FeatureItem(
            "NaviSyncRock",
            "Send music from your server to a Rockbox iPod from this app: transcoding, album art and playlists handled, plays sync back.",
            Icons.Filled.Usb,
            "https://app-site.example/rockbox",
        ),
        FeatureItem(
            "Lyrics and karaoke",
            "Synced lyrics with word-by-word karaoke, plus on-device pronunciation under each line.",
            Icons.Filled.Lyrics,
        ),
        FeatureItem(
            "RenleVo Mixes plugin",
            "A free plugin for your Navidrome server. With it installed, RenleVo lights up personal mix shelves built from your own listening.",
            Icons.Filled.Extension,
            "https://app-site.example/mixes-plugin",
        ),
    )
}
