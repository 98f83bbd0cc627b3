package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.Track
import kotlinx.coroutines.delay
import java.io.File

/**
 * The sync engine. [keyFor] gives the path a track has on the player (its key in the manifest);
 * [preview] works out what a sync of a selection would do without writing anything; [sync]
 * carries a preview out: deletes, moves, hands the copies to the sink, waits for them, writes the
 * playlists, then the manifest and the sync record.
 */
object TrackKeyResolver {

    // Albums asked for per page when the whole library is in scope.
    private const val ALBUM_PAGE = 500

    // How often a running sync reports while the sink copies.
    private const val POLL_MILLIS = 500L

    // Longest folder or file name written; FAT32 allows 255, paths stay well inside that.
    private const val MAX_NAME = 120

    private val illegalCharacters = Regex("[<>:\"/\\\\|?*\\u0000-\\u001f]")

    private val placeholder = Regex("%([a-z]+)%")

    /**
     * The path [track] is written to, relative to the player's music folder, with the extension
     * of the format written (the server's own for original files).
     */
    fun keyFor(track: Track, settings: PlayerSettings): String {
        val ext = if (settings.isOriginal) track.suffix?.lowercase()?.takeIf { it.isNotBlank() } ?: "mp3" else settings.ext
        val base = when (settings.folderLayout) {
            RockboxFolderLayout.ARTIST_ALBUM -> artistAlbumPath(track)
            RockboxFolderLayout.SERVER -> track.path?.let { serverPath(it) } ?: artistAlbumPath(track)
            RockboxFolderLayout.TEMPLATE -> renderTemplate(settings.folderTemplate, track).ifEmpty { artistAlbumPath(track) }
        }
        return "$base.$ext"
    }

    /**
     * [template] filled in for [track], without extension: `%albumartist%`, `%artist%`, `%album%`,
     * `%year%`, `%track%` (two digits), `%disc%`, `%title%` and `%genre%` are replaced, "/" starts
     * a folder. Values are made safe for the player's file system first (so "AC/DC" stays one
     * folder); separators left dangling by an empty value are dropped, as are empty folders.
     */
    fun renderTemplate(template: String, track: Track): String =
        template.split('/')
            .map { segment ->
                val filled = placeholder.replace(segment) { match ->
                    fieldValue(match.groupValues[1], track)?.let { Regex.escapeReplacement(safeName(it)) } ?: Regex.escapeReplacement(match.value)
                }
                safeName(filled)
            }
            .filter { it.isNotEmpty() }
            .joinToString("/")

    /**
     * [text] as a folder or file name the player's FAT file system takes: characters it forbids
     * become "_", runs of spaces one space, and dashes, dots and spaces at either end go (so an
     * empty "%year% - " leaves nothing behind and no name is hidden or ends in a dot).
     */
    fun safeName(text: String): String =
        text.replace(illegalCharacters, "_")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-', '.')
            .take(MAX_NAME)
            .trimEnd(' ', '-', '.')

    /**
     * What a sync of [selection] would do: loads the tracks in scope from the server, reads the
     * manifest and the files on the player, and builds the plan. Removals are only planned when
     * the selection asks for them, every part of the scope loaded and the manifest could be read.
     */
    suspend fun preview(
        client: SubsonicClient,
        library: MusicLibrary,
        settings: PlayerSettings,
        selection: RockboxSyncSelection,
    ): RockboxSyncPreview {
        val scope = loadScope(client, selection)
        val loaded = SyncConfigStore.loadManifest(SyncConfigStore.manifestFile(library))
        val manifest = loaded.orEmpty()
        val root = library.root
        val manifestPaths = manifest.values.map { it.path }.filter { File(root, it).isFile }.toSet()
        val items = scope.tracks.values.map { RockboxSyncScopeItem(it.id, keyFor(it, settings)) }
        val mirror = selection.removeOutOfScope && scope.complete && loaded != null
        val plan = RockboxSyncPlanner.buildPlan(items, settings.format, manifest, manifestPaths, mirror)
        val summary = RockboxSyncSummary(
            addCount = plan.toAdd.size,
            reEncodeCount = plan.toReencode.size,
            moveCount = plan.toMove.size,
            removeCount = plan.toRemove.size,
            skipCount = plan.toSkip.size,
        )
        return RockboxSyncPreview(summary, plan, scope.tracks, scope.playlists, loaded == null, scope.complete)
    }

    /**
     * Carries out [preview] on [library]: deletes and moves files itself, hands the tracks to copy
     * to [submitJob] (with the path of each track ID), reports through [onSend] until
     * [itemCount] says the copies are done, has [submitTracks] write each playlist, and records
     * the result in the manifest and the sync record (with [serverUrl] and [username]; the
     * password is never written to the player).
     */
    suspend fun sync(
        preview: RockboxSyncPreview,
        library: MusicLibrary,
        settings: PlayerSettings,
        selection: RockboxSyncSelection,
        serverUrl: String?,
        username: String?,
        password: String?,
        submitJob: (List<Track>, Map<String, String>) -> Unit,
        submitTracks: (String, List<Track>) -> Unit,
        onSend: (RockboxSendState) -> Unit,
        itemCount: () -> Int,
    ) {
        val plan = preview.plan
        val root = library.root
        val manifestFile = SyncConfigStore.manifestFile(library)
        val before = SyncConfigStore.loadManifest(manifestFile).orEmpty()

        if (plan.toRemove.isNotEmpty()) onSend(RockboxSendState("Sync", "Removing ${plan.toRemove.size} tracks\u2026"))
        val removedPaths = plan.toRemove.filter { path -> removeFile(File(root, path), root) }.toSet()

        for ((item, oldPath) in plan.toMove) {
            val from = File(root, oldPath)
            val to = File(root, item.path)
            to.parentFile?.mkdirs()
            if (!to.exists() && from.renameTo(to)) pruneEmptyFolders(from.parentFile, root)
        }
        // The old copy of a track in another format goes first; the new one comes from the server.
        for ((_, oldPath) in plan.toReencode) removeFile(File(root, oldPath), root)

        val copies = plan.toAdd + plan.toReencode.map { it.first }
        // Files already at a target path that RenleVo did not write are kept, and never recorded
        // as its own, unless duplicates are to be overwritten.
        val foreign = plan.toAdd.filter { it.trackID !in before && File(root, it.path).exists() }.map { it.path }.toSet()
        if (copies.isNotEmpty()) {
            submitJob(copies.mapNotNull { preview.tracksByID[it.trackID] }, copies.associate { it.trackID to it.path })
        }
        while (itemCount() > 0) {
            val left = itemCount()
            onSend(RockboxSendState("Sync", "Copying to the player\u2026", detail = "${copies.size - left}/${copies.size}", queued = left))
            delay(POLL_MILLIS)
        }

        if (preview.playlistTracks.isNotEmpty()) onSend(RockboxSendState("Sync", "Writing playlists\u2026"))
        for ((name, tracks) in preview.playlistTracks) submitTracks(name, tracks)

        val scopeIDs = preview.tracksByID.keys
        val after = LinkedHashMap<String, RockboxSyncManifestEntry>()
        // Earlier tracks that stay (out of scope without removal) remain RenleVo's.
        for ((id, entry) in before) {
            if (id !in scopeIDs && entry.path !in removedPaths && File(root, entry.path).isFile) after[id] = entry
        }
        val planned = (plan.toAdd + plan.toReencode.map { it.first } + plan.toMove.map { it.first }).associateBy { it.trackID }
        for (id in scopeIDs) {
            val path = planned[id]?.path ?: before[id]?.path ?: continue
            val owned = path !in foreign || settings.overwriteDuplicates
            if (owned && File(root, path).isFile) after[id] = RockboxSyncManifestEntry(path, if (id in planned) settings.format else before[id]!!.format)
        }
        SyncConfigStore.saveManifest(after, manifestFile)

        val added = plan.toAdd.count { after[it.trackID]?.path == it.path }
        val reEncoded = plan.toReencode.count { after[it.first.trackID] != null }
        SyncConfigStore.save(
            RockboxSyncConfig.fromSelection(selection).copy(
                serverURL = serverUrl,
                serverUsername = username,
                lastSyncAt = System.currentTimeMillis(),
                lastSyncAdded = added,
                lastSyncRemoved = removedPaths.size,
                lastSyncReEncoded = reEncoded,
                trackCount = after.size,
                format = settings.format,
                bitrate = settings.bitrate,
                artSize = settings.artSize,
            ),
            SyncConfigStore.configFile(library),
        )
        val failed = copies.count { it.path !in foreign && after[it.trackID]?.path != it.path }
        onSend(
            RockboxSendState(
                "Sync",
                "Synced: +$added added, ~$reEncoded re-encoded, -${removedPaths.size} removed" +
                    if (failed > 0) ", $failed could not be copied" else "",
                isActive = false,
            ),
        )
    }

    private class Scope(
        val tracks: LinkedHashMap<String, Track>,
        val playlists: List<Pair<String, List<Track>>>,
        val complete: Boolean,
    )

    // Every track the selection covers, by ID, and the playlists to write; a part that fails to
    // load is left out and marks the scope incomplete.
    private suspend fun loadScope(client: SubsonicClient, selection: RockboxSyncSelection): Scope {
        val tracks = LinkedHashMap<String, Track>()
        val playlists = mutableListOf<Pair<String, List<Track>>>()
        var complete = true
        suspend fun addAlbum(albumId: String) {
            runCatching { client.loadAlbumWithTracks(albumId).second }
                .onSuccess { list -> list.forEach { tracks.putIfAbsent(it.id, it) } }
                .onFailure { complete = false }
        }

        val albumIds = LinkedHashSet<String>()
        val playlistIds = LinkedHashSet<String>()
        if (selection.entireLibrary) {
            var offset = 0
            while (true) {
                val page = runCatching { client.loadAlbumList(AlbumCategory.ALPHABETICAL_BY_NAME, ALBUM_PAGE, offset) }
                    .getOrElse { complete = false; emptyList() }
                page.forEach { albumIds += it.id }
                if (page.size < ALBUM_PAGE) break
                offset += page.size
            }
            runCatching { client.getPlaylists2() }
                .onSuccess { list -> list.forEach { playlistIds += it.id } }
                .onFailure { complete = false }
        } else {
            for (artistId in selection.artistIDs) {
                runCatching { client.getArtistDetail(artistId).second }
                    .onSuccess { albums -> albums.forEach { albumIds += it.id } }
                    .onFailure { complete = false }
            }
            albumIds += selection.albumIDs
            playlistIds += selection.playlistIDs
        }
        for (albumId in albumIds) addAlbum(albumId)
        for (playlistId in playlistIds) {
            runCatching { client.getPlaylistWithTracks(playlistId) }
                .onSuccess { (playlist, list) ->
                    list.forEach { tracks.putIfAbsent(it.id, it) }
                    playlists += playlist.name to list
                }
                .onFailure { complete = false }
        }
        return Scope(tracks, playlists, complete)
    }

    private fun fieldValue(name: String, track: Track): String? = when (name) {
        "albumartist" -> track.albumArtist?.takeIf { it.isNotBlank() } ?: track.artist ?: UNKNOWN_ARTIST
        "artist" -> track.artist ?: UNKNOWN_ARTIST
        "album" -> track.album ?: UNKNOWN_ALBUM
        "year" -> track.year?.takeIf { it > 0 }?.toString().orEmpty()
        "track" -> track.trackNumber?.takeIf { it > 0 }?.let { "%02d".format(it) }.orEmpty()
        "disc" -> track.discNumber?.takeIf { it > 0 }?.toString().orEmpty()
        "title" -> track.title
        "genre" -> track.genre.orEmpty()
        else -> null
    }

    // Artist/Album/NN Title; a disc after the first is written as D-NN.
    private fun artistAlbumPath(track: Track): String {
        val number = track.trackNumber?.takeIf { it > 0 }?.let { "%02d".format(it) }
        val disc = track.discNumber?.takeIf { it > 1 }
        val file = listOfNotNull(number?.let { if (disc != null) "$disc-$it" else it }, track.title).joinToString(" ")
        return listOf(fieldValue("albumartist", track)!!, track.album ?: UNKNOWN_ALBUM, file)
            .map { safeName(it).ifEmpty { "_" } }
            .joinToString("/")
    }

    // The server's own relative path, without its extension, each part made safe.
    private fun serverPath(path: String): String {
        val parts = path.replace('\\', '/').split('/').filter { it.isNotBlank() }
        if (parts.isEmpty()) return ""
        val file = parts.last().substringBeforeLast('.', parts.last())
        return (parts.dropLast(1) + file).map { safeName(it) }.filter { it.isNotEmpty() }.joinToString("/")
    }

    // Deletes one file RenleVo wrote and the folders it leaves empty; true when it is gone.
    private fun removeFile(file: File, root: File): Boolean {
        val gone = !file.exists() || file.delete()
        if (gone) pruneEmptyFolders(file.parentFile, root)
        return gone
    }

    // Removes empty folders from [folder] up to (not including) [root]; a folder left with only
    // its cover image counts as empty.
    private fun pruneEmptyFolders(folder: File?, root: File) {
        var current = folder
        while (current != null && current != root && current.startsWith(root)) {
            val left = current.listFiles().orEmpty()
            if (left.any { it.isDirectory || it.name.lowercase() !in AudioFileUtils.coverFileNames }) return
            left.forEach { it.delete() }
            if (!current.delete()) return
            current = current.parentFile
        }
    }

    private const val UNKNOWN_ARTIST = "Unknown Artist"
    private const val UNKNOWN_ALBUM = "Unknown Album"
}
