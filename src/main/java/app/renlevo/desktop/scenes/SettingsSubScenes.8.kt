package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.renlevo.android.model.MetadataCorrection
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.data.LibraryStats

@Composable
internal fun MetadataCorrectionsScene(
    onBack: () -> Unit,
    corrections: List<MetadataCorrection>,
    onRemove: (String) -> Unit,
    canRemote: Boolean,
    searchAlbum: (suspend (String) -> SearchResults?)? = null,
    onSaveAlbumTags: ((Track) -> Unit)? = null,
    onRemoveAlbum: ((MetadataCorrection) -> Unit)? = null,
) {
    val c = AppTheme.colors
    SubScene("Metadata Corrections", onBack) {
        // The branches are checked in order. Without a server link the notice is shown even when
        // corrections were passed in.
        if (!canRemote) {
            infoRow("Link a Navidrome server to view and remove the corrections stored there.")
        } else if (corrections.isEmpty()) {
            infoRow("No corrections saved on the server. Apply one from Local, below.")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(AppDimens.SettingRowGap)) {
                corrections.forEach { correction ->
                    subCard(correction.id) {
                        Column {
                            Text(
                                describeCorrection(correction),
                                style = AppText.control,
                                color = c.textPrimary,
                            )
                            Spacer(modifier = Modifier.height(AppDimens.SettingRowGap))
                            ghostButton("Remove", { onRemove(correction.id) }, enabled = canRemote)
                        }
                    }
                }
            }
        }
        // The album list and the add card depend only on onSaveAlbumTags being supplied, not on
        // canRemote. They can therefore appear under the "link a server" notice.
        if (onSaveAlbumTags != null) {
            // The album list needs all three: a search function, an album-removal callback and at
            // least one correction. Without any one of them, only the add card below is shown.
            if (searchAlbum != null && onRemoveAlbum != null && corrections.isNotEmpty()) {
                subCard("Album corrections on this server") {
                    Column(verticalArrangement = Arrangement.spacedBy(AppDimens.SettingRowGap)) {
                        corrections.forEach { correction ->
                            Column {
                                Text(
                                    describeCorrection(correction),
                                    style = AppText.control,
                                    color = c.textPrimary,
                                )
                                Spacer(modifier = Modifier.height(AppDimens.SettingRowGap))
                                // This calls onRemoveAlbum with the whole correction, not onRemove
                                // with its id. The card above lists the same corrections through
                                // the id-based path.
                                ghostButton("Remove", { onRemoveAlbum(correction) }, enabled = canRemote)
                            }
                        }
                    }
                }
            }
            AddCorrectionCard(
                correctedIds = corrections.map { it.id }.toSet(),
                searchAlbum = searchAlbum,
                onSave = onSaveAlbumTags,
            )
        }
    }
}

/** Card that searches for an album and saves a corrected track through [onSave]. */
@Composable
private fun AddCorrectionCard(
    correctedIds: Set<String>,
    searchAlbum: (suspend (String) -> SearchResults?)?,
    onSave: (Track) -> Unit,
) {
    val c = AppTheme.colors
    val scope = rememberCoroutineScope()
    // These states survive recomposition but reset when the card leaves the composition, so a
    // pending query and its results are lost on navigating away.
    val query = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    val found = remember { mutableStateOf<SearchResults?>(null) }
    // Keyed on scope and searchAlbum so a new search function rebuilds the lambda instead of
    // keeping a stale capture. The state holders are passed whole, so each call reads the current
    // query rather than the one from when the lambda was built.
    val runSearch = remember(scope, searchAlbum) { { triggerSearch(scope, query, running, searchAlbum, found) } }
    subCard("Add correction") {
        AddCorrectionCardContent(c, runSearch, query, found, running, onSave, correctedIds)
    }
}

private fun describeCorrection(correction: MetadataCorrection): String {
    val parts = buildList {
        correction.title?.let { add("Title: $it") }
        correction.artist?.let { add("Artist: $it") }
        correction.album?.let { add("Album: $it") }
        correction.genre?.let { add("Genre: $it") }
        correction.year?.let { add("Year: $it") }
        correction.trackNumber?.let { add("Track: $it") }
        correction.discNumber?.let { add("Disc: $it") }
    }
    // Fields appear in a fixed order and only when non-null. For example, title "Intro" and year
    // 1999 give "Title: Intro · Year: 1999". An empty string is not null, so it still produces a
    // label such as "Title: ". With every field null the result is "No changes".
    return parts.joinToString(" · ").ifEmpty { "No changes" }
}

@Composable
internal fun ServerHealthDetailScene(
    onBack: () -> Unit,
    item: LibraryScanItem,
    scan: LibraryStats?,
    onLinkServer: (String) -> Unit,
) {
    val c = AppTheme.colors
    // A null scan still counts as linked; only a scan that reports isReady == false marks the
    // server as unlinked. So with no scan the page is drawn as linked while the ratio falls back
    // to zero.
    val serverLinked = scan?.isReady != false
    // Without a scan the ratio counts as zero.
    val ratio = if (scan != null) item.fraction(scan) else 0.0
    SubScene("Server Health: ${item.title}", onBack) {
        HealthDetailContent(item, ratio, c, serverLinked, onLinkServer)
    }
}

/** The explanation for a health item, phrased to the status its ratio falls into. */
private fun healthExplanation(item: LibraryScanItem, ratio: Double): String {
    // Any status other than GOOD or PARTIAL falls through to the last text of each item. That text
    // is worded for an almost-empty ratio.
    val level = healthStatus(ratio)
    val healthy = level == ItemStatus.GOOD
    val partial = level == ItemStatus.PARTIAL
    // This when has no else branch, so adding a LibraryScanItem entry will not compile until it
    // gets an explanation here and guidance in healthGuidance.
    return when (item) {
        LibraryScanItem.ARTIST_IMAGES -> if (healthy) {
            "Your server has a real photo for nearly every artist. Nothing to do here."
        } else if (partial) {
            "This counts real photographs of the artists, not album art. Where your server has " +
                "no photo, RenleVo shows one of that artist's album covers instead, which is " +
                "why your artist grid still looks complete. Nothing is broken and nothing " +
                "is missing from your music: artist photos do not live inside your audio files, " +
                "so your server has to supply them."
        } else {
            "Your server has almost no real artist photographs, so RenleVo shows an album " +
                "cover for each artist instead. That is why your artist grid still looks " +
                "complete. Nothing is broken and nothing is missing from your music: artist " +
                "photos do not live inside your audio files, so your server has to supply them."
        }
        LibraryScanItem.LYRICS -> if (healthy) {
            "Lyrics are being returned for most tracks. No action needed."
        } else if (partial) {
            "Some tracks return lyrics, most do not. Embedding lyrics in the audio files " +
                "or installing a Navidrome lyrics plugin closes the gap."
        } else {
            "Almost no tracks return lyrics. Your server has no embedded lyrics, no .lrc " +
                "files, and no lyrics plugin installed."
        }
        LibraryScanItem.ALBUM_COVERS -> if (healthy) {
            "Album covers are present for most tracks. No action needed."
        } else if (partial) {
            "Some albums are missing cover art. Use MusicBrainz Picard to auto-tag and " +
                "embed covers into the files."
        } else {
            "Almost no albums carry cover art. Album covers come from the audio files " +
                "themselves (embedded ID3 / MP4 tags) or a cover.jpg in the album folder; " +
                "this is a file-level fix."
        }
    }
}

private fun healthGuidance(item: LibraryScanItem): List<GuidanceItem> =
    when (item) {
        // Each link is a label-to-URL pair. The label is the text shown and the second value is
        // the target.
        LibraryScanItem.ARTIST_IMAGES ->
            listOf(
                GuidanceItem(
                    title = "Why your artist grid still looks complete",
                    detail = "A low score here does not mean pictures are missing. Some artists " +
                        "show one of their album covers instead of a photo, and your library is fine.",
                    blackWhite =
                        "Your server sends a picture for every artist. When it has no real photo " +
                            "of the artist, it sends one of that artist's album covers instead, " +
                            "and RenleVo shows that. So a low score here does not mean pictures " +
                            "are missing from the app: it means some of the pictures you see are " +
                            "album art rather than photos of the artist. This is cosmetic, it is " +
                            "very common, and your library is fine. In Navidrome, real artist " +
                            "photos come from its metadata agents, or from an artist image file " +
                            "you keep in your music folders.",
                ),
                GuidanceItem(
                    title = "How it works",
                    detail = "Navidrome fetches artist images, biographies, and similar artists " +
                        "from metadata agents. Deezer and ListenBrainz are enabled by default with " +
                        "no API key; Last.fm is included by default but only activates once you " +
                        "supply ND_LASTFM_APIKEY and ND_LASTFM_SECRET in your Navidrome config.",
                ),
                GuidanceItem(
                    title = "Add a Last.fm API key (free, 30 seconds)",
                    detail = "Adding a Last.fm key on your server often catches artists the other " +
                        "agents do not recognize, especially indie or regional names.",
                    links = listOf(
                        "Open Last.fm API form" to "https://www.last.fm/api/account/create",
                        "Navidrome external services docs" to "https://www.navidrome.org/docs/usage/integration/external-services/",
                    ),
                ),
            )
        LibraryScanItem.LYRICS ->
            listOf(
                GuidanceItem(
                    title = "How Navidrome handles lyrics",
                    detail = "Navidrome reads lyrics from these sources in order, set via the " +
                        "ND_LYRICSPRIORITY config: .lrc file next to the audio file, .txt file next " +
                        "to the audio file, embedded in the audio file (USLT or SYLT tag), and " +
                        "finally any third-party lyrics plugin you have installed.",
                ),
                GuidanceItem(
                    title = "Easiest path: install a lyrics plugin",
                    detail = "A community-maintained lyrics plugin fetches missing lyrics from " +
                        "LRCLib (CC0 public domain) and other sources. Drop the .wasm file into " +
                        "your Navidrome plugins folder, add the plugin name to ND_LYRICSPRIORITY, " +
                        "restart the container.",
                    links = listOf(
                        "navidrome-lyrics-plugin on GitHub" to "https://plugins.example/navidrome-lyrics-plugin",
                    ),
                ),
                GuidanceItem(
                    title = "Alternative: embed lyrics in files",
                    detail = "MusicBrainz Picard can embed lyrics directly into each audio file " +
                        "using the USLT (unsynced) or SYLT (synced) tag. Once embedded, Navidrome " +
                        "serves them on the next library scan.",
                    links = listOf(
                        "MusicBrainz Picard" to "https://picard.musicbrainz.org",
                    ),
                ),
            )
        LibraryScanItem.ALBUM_COVERS ->
            listOf(
                GuidanceItem(
                    title = "Where album covers come from",
                    detail = "Album covers are NOT fetched by Navidrome metadata agents. They " +
                        "come from one of two places: embedded inside each audio file (ID3v2 " +
                        "APIC frame for MP3, MP4 covr atom for AAC), or a cover.jpg / folder.jpg " +
                        "file in the album folder.",
                ),
                GuidanceItem(
                    title = "Fix the files",
                    detail = "MusicBrainz Picard auto-tags your library and embeds cover art into " +
                        "each file: drag a folder in, cluster, lookup, save. After Picard finishes, " +
                        "trigger a Quick Scan in Navidrome to pick up the new artwork.",
                    links = listOf(
                        "MusicBrainz Picard" to "https://picard.musicbrainz.org",
                    ),
                ),
            )
    }
