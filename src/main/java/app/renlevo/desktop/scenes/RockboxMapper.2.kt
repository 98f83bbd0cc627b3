package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.PlayerSettings
import app.renlevo.desktop.rockbox.RockboxFolderLayout
import app.renlevo.desktop.rockbox.RockboxPlaylistRequest
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncPreview
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.ServerIdentity
import app.renlevo.desktop.rockbox.SyncOrigin
import app.renlevo.desktop.rockbox.SyncTargetFormatter
import app.renlevo.desktop.rockbox.TrackKeyResolver
import app.renlevo.desktop.rockbox.describeSelection

import java.net.URI

// Maps desktop settings and sync choices onto Rockbox sync options, builds summaries
// and warnings, and keeps the format and bitrate tables.
object RockboxMapper {

    // The Settings format values.
    private val audioFormats = listOf("mp3", "aac", "ogg", "opus", "raw")

    // Every bitrate choice (kbps).
    private val bitrates = listOf(96, 128, 160, 192, 256, 320)

    // Runs a Rockbox sync of `selection`, reporting its progress through `onSend`.
    private suspend fun runSync(
        preview: RockboxSyncPreview,
        library: MusicLibrary,
        client: SubsonicClient,
        sink: RockboxPlaylistSink,
        selection: RockboxSyncSelection,
        package_: String,
        library_: String,
        configJSON: String,
        settings: PlayerSettings,
        onSend: (RockboxSendState) -> Unit,
    ) {
        // The lambdas capture sink, client and library, so the resolver supplies only the per-call
        // data.
        TrackKeyResolver.sync(
            preview,
            library,
            settings,
            selection,
            package_,
            library_,
            configJSON,
            { body, files ->
                submitSyncJob(sink, settings, client, library, body, files)
            },
            { tracks, rawKeys ->
                submitTracks(sink, library, settings, tracks, rawKeys)
            },
            onSend,
            { getItemCount(sink) },
        )
    }

    // The pairs whose second value contains the search query, case-insensitively;
    // all of them for a blank query.
    fun filterPairs(pairs: List<Pair<String, String>>, query: String): List<Pair<String, String>> {
        // Trimming first makes a whitespace-only query count as blank and return every pair.
        val q = query.trim()
        return if (q.isEmpty()) pairs else pairs.filter { it.second.contains(q, ignoreCase = true) }
    }

    // The selection with `id` toggled in `category`'s set.
    fun toggleSelection(
        selection: RockboxSyncSelection,
        category: SyncCategory,
        id: String,
    ): RockboxSyncSelection {
        // An ID present in the set is removed and an absent one is added. Each call returns a new
        // selection and leaves the passed one unchanged.
        fun toggled(set: Set<String>): Set<String> =
            if (id in set) set - id else set + id
        return when (category) {
            SyncCategory.ARTISTS -> selection.copy(artistIDs = toggled(selection.artistIDs))
            SyncCategory.ALBUMS -> selection.copy(albumIDs = toggled(selection.albumIDs))
            SyncCategory.PLAYLISTS -> selection.copy(playlistIDs = toggled(selection.playlistIDs))
        }
    }

    // A one-line summary of a config: its scope, the tracks it holds, its encoding and
    // the host it was synced from.
    fun summarizeConfig(config: RockboxSyncConfig): String {
        val parts = mutableListOf<String>()
        parts += describeSelection(config.selection)
        // The grouping separator follows the default locale, so 12345 reads "12,345 tracks" in an
        // English locale.
        config.trackCount?.let { parts += "%,d tracks".format(it) }
        // The bitrate follows the label with a space, e.g. "MP3 320". With no bitrate the label
        // stands alone.
        config.format?.let { format -> parts += formatDisplayName(format) + (config.bitrate?.let { " $it" } ?: "") }
        // A malformed URL throws inside runCatching, and a URL with no host yields null. Either
        // way the "synced from" part is left out rather than failing the summary.
        config.serverURL?.let { url -> runCatching { URI(url).host }.getOrNull()?.let { parts += "synced from $it" } }
        // Absent fields add no part, so a config with only a selection shows just its description,
        // with no separators.
        return parts.joinToString(" · ")
    }

    // The pre-sync warning naming the server the data on the player came from -- used
    // when the sync would replace another server's tracks.
    fun buildReplaceWarning(
        config: RockboxSyncConfig,
        serverName: String?,
        activeURL: String?,
        servers: Collection<String>,
        configOption: ServerIdentity.ConfigOption?,
    ): String? {
        // No describable source means no warning at all.
        val source = SyncOrigin.OriginDescriber.describe(config, serverName, activeURL, servers, configOption)
            ?: return null
        // The username, when known, appears in parentheses after the source.
        return if (config.serverUsername != null) {
            "It holds music from $source (${config.serverUsername}). Syncing will replace it with yours, " +
                "and Remove out of scope would delete it."
        } else {
            "It holds music from $source. Syncing will replace it with yours, " +
                "and Remove out of scope would delete it."
        }
    }

    // The format choices, in display order.
    val formatNames: List<String> get() = audioFormats

    /**
     * This is the full table. It includes 96 and 160, which MP3 and AAC never offer, so per-format
     * choices come from bitrateOptionsFor.
     */
    fun getBitrates(): List<Int> = bitrates

    // Display label for a Settings format value.
    fun formatDisplayName(format: String): String = when (format) {
        "mp3" -> "MP3"; "aac" -> "AAC"; "opus" -> "Opus"; "ogg" -> "Vorbis"
        "raw" -> "Original (no transcode)"   // original file -- no transcode, no bitrate
        else -> format.uppercase()
    }

    // The offered bitrates for a format, in ascending order -- empty when the format is
    // lossless (raw/original). Lossy Opus/Vorbis top out at 192.
    fun bitrateOptionsFor(format: String): List<Int> = when (format) {
        "raw" -> emptyList()                        // lossless original: bitrate N/A
        "opus", "ogg" -> listOf(96, 128, 160, 192)  // no 256/320
        else -> listOf(128, 192, 256, 320)
    }

    // Keep the current bitrate when the new format still offers it, else fall back to
    // 192 when offered, or to the first option.
    fun pickBitrate(requested: Int, format: String): Int {
        val opts = bitrateOptionsFor(format)
        if (opts.isEmpty()) return requested       // raw: no bitrate choice, keep the value
        if (requested in opts) return requested
        // Both lossy option lists contain 192, so a bitrate the new format lacks lands there. For
        // example, MP3 at 320 switched to Opus gives 192.
        return if (192 in opts) 192 else opts.first()
    }

    // Builds sync settings from the saved desktop settings, so a Rockbox sync encodes the
    // way the user configured it (format, bitrate, art size, overwrite mode, tracks at
    // once, folder layout).
    fun fromSettings(s: DesktopSettings): PlayerSettings = createOptions(
        format = s.rockboxFormat,
        bitrate = s.rockboxBitrate,
        artSize = s.rockboxArtSize,
        overwriteDuplicates = s.rockboxOverwriteDuplicates,
        tracksAtOnce = s.rockboxTracksAtOnce,
        folderLayout = RockboxFolderLayout.fromLabel(s.rockboxFolderLayout),
        folderTemplate = s.rockboxFolderTemplate,
    )

    // The device-side sync options (encoding + folder layout + duplicate handling).
    fun createOptions(
        format: String,
        bitrate: Int,
        artSize: Int = 200,
        overwriteDuplicates: Boolean = false,
        tracksAtOnce: Int = 3,
        folderLayout: RockboxFolderLayout = RockboxFolderLayout.default,
        folderTemplate: String = "%albumartist%/%year% - %album%/%track% %title%",
    ): PlayerSettings {
        // Only AAC changes its extension, to m4a. Any other value, "raw" included, is used as its
        // own extension.
        val ext = when (format) { "mp3" -> "mp3"; "aac" -> "m4a"; "opus" -> "opus"; "ogg" -> "ogg"; else -> format }
        return PlayerSettings(format, ext, bitrate, artSize, overwriteDuplicates, tracksAtOnce, folderLayout, folderTemplate)
    }

    private fun submitSyncJob(
        sink: RockboxPlaylistSink,
        device: PlayerSettings,
        client: SubsonicClient?,
        library: MusicLibrary,
        recs: List<Track>,
        options: Map<String, String>,
    ) {
        val dest = SyncTargetFormatter.describe(device)
        sink.submit(
            request = RockboxPlaylistRequest(
                tracks = recs,
                kind = "Sync",
                destination = dest,
                options = options,
            ),
            client = client,
            library = library,
            device = device,
        )
    }

    private fun submitTracks(
        sink: RockboxPlaylistSink,
        library: MusicLibrary,
        device: PlayerSettings,
        argument: String,
        args: List<Track>,
    ) {
        // Each track is paired with the key resolved for this device.
        val recs = args.map { TrackKeyResolver.keyFor(it, device) to it }
        sink.sendTracks(argument, recs, library)
    }

    private fun getItemCount(sink: RockboxPlaylistSink) = sink.itemCount()
}
