package app.renlevo.desktop.rockbox

import java.io.File
import java.io.IOException

/**
 * A Rockbox player mounted as a folder: [rootDir] is the mount, [rockboxDir] its `.rockbox`
 * folder, [root] the folder its music lives in (a `Music` folder when the player has one, else
 * the mount itself; albums are `Artist/Album/` below it), and [playlistsDir] the `Playlists`
 * folder Rockbox reads playlists from.
 */
class MusicLibrary(val rootDir: File) {

    val name: String get() = RockboxVolumes.mountName(rootDir)

    val rockboxDir: File get() = File(rootDir, ".rockbox")

    val root: File
        get() = rootDir.listFiles().orEmpty()
            .firstOrNull { it.isDirectory && it.name.equals("Music", ignoreCase = true) }
            ?: rootDir

    val playlistsDir: File get() = File(rootDir, "Playlists")

    /** The mount's path, as the eject command takes it. */
    fun mountPath(): String = rootDir.absolutePath

    /** Every album folder with its audio file count, by artist then album. */
    fun albums(): List<RockboxAlbumItem> = AudioFileUtils.albumFolders(root)
        .map { (artistDir, albumDir) -> RockboxAlbumItem(artistDir.name, albumDir.name, albumDir, audioFiles(albumDir).size) }
        .sortedWith(compareBy({ it.artist.lowercase() }, { it.album.lowercase() }))

    /** What is on the player: albums, artists, songs and playlists. */
    fun readLibrary(): LibraryContents {
        val albums = albums()
        val artists = albums.groupBy { it.folder.parentFile }
            .map { (folder, items) -> RockboxArtistItem(folder.name, folder, items.size, items.sumOf { it.trackCount }) }
        val songs = albums.flatMap { album ->
            audioFiles(album.folder).map { file ->
                FileTarget(
                    artist = album.artist,
                    album = album.album,
                    title = TextNormalizer.titleFromFileName(file.name),
                    track = TagRepairer.parseTrackNumber(file.nameWithoutExtension),
                    file = file,
                )
            }
        }
        val playlists = playlistsDir.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in PlaylistEntry.extensions }
            .sortedBy { it.name.lowercase() }
            .map { PlaylistEntry(it.nameWithoutExtension, it) }
        return LibraryContents(albums, artists, songs, playlists)
    }

    /** Used, free and total space of the mount. */
    fun readStorage(): RockboxSyncState {
        val total = rootDir.totalSpace.toDouble()
        if (total <= 0.0) return RockboxSyncState()
        val free = rootDir.usableSpace.toDouble()
        return RockboxSyncState(used = (total - free) / GIGABYTE, free = free / GIGABYTE, total = total / GIGABYTE)
    }

    /**
     * Deletes [file] (with everything in it when [isFolder]) from the player mounted at [mount].
     * Refuses anything outside the mount and the mount itself; throws when nothing was deleted.
     */
    fun deleteFile(mount: File, file: File, isFolder: Boolean) {
        val mountPath = mount.canonicalFile
        val target = file.canonicalFile
        if (target == mountPath || !target.startsWith(mountPath)) {
            throw IOException("${file.path} is not on this player")
        }
        val deleted = if (isFolder) target.deleteRecursively() else target.isFile && target.delete()
        if (!deleted) throw IOException("Could not delete ${file.name}")
    }

    /**
     * Copies [file] (a file or folder on the player) into the folder [destination] on this
     * computer and returns the copy. An existing copy is only replaced when [overwrite] is set.
     */
    fun exportFile(file: File, destination: File, overwrite: Boolean): File {
        val target = File(destination, file.name)
        if (target.exists() && !overwrite) throw IOException("${target.path} already exists")
        if (file.isDirectory) file.copyRecursively(target, overwrite = true) else file.copyTo(target, overwrite = true)
        return target
    }

    /**
     * Copies the bundled RenleVo theme into the player's `.rockbox` folder and says how it went;
     * for a player whose screen the theme does not fit yet it says so and copies nothing.
     */
    fun installTheme(): String {
        RockboxThemeInstaller.describeThemeSupport(TileText.fromLibrary(this))?.let { return it }
        return if (RockboxThemeInstaller.installTheme(this) { _, _ -> }) {
            "The RenleVo theme is on the player. Choose it there under Settings > Theme."
        } else {
            "The theme could not be copied to the player."
        }
    }

    /** The sync record on the player, or null when it was never synced (or the record cannot be read). */
    fun readSyncConfig(): RockboxSyncConfig? = SyncConfigStore.load(SyncConfigStore.configFile(this))

    /** The selection of the last sync; the whole library when there is none. */
    fun readSyncSelection(): RockboxSyncSelection = readSyncConfig()?.selection ?: RockboxSyncSelection()

    override fun equals(other: Any?): Boolean = other is MusicLibrary && other.rootDir == rootDir

    override fun hashCode(): Int = rootDir.hashCode()

    override fun toString(): String = "MusicLibrary(${rootDir.path})"

    companion object {
        private const val GIGABYTE = 1_000_000_000.0

        /** The player mounted at [folder]: a folder holding a `.rockbox` folder; null for anything else. */
        fun fromFolder(folder: File): MusicLibrary? =
            if (File(folder, ".rockbox").isDirectory) MusicLibrary(folder) else null

        /** The audio files of one album folder, by name; macOS "._" shadow files left out. */
        fun audioFiles(folder: File): List<File> = folder.listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith("._") && it.extension.lowercase() in AudioFileUtils.audioExtensions }
            .sortedBy { it.name.lowercase() }
    }
}
