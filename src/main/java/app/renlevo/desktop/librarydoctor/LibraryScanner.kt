package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AudioFileInfo
import app.renlevo.android.model.librarydoctor.FileFormat
import app.renlevo.android.model.librarydoctor.FolderImage
import app.renlevo.android.model.librarydoctor.ImageKind
import app.renlevo.android.model.librarydoctor.PathResolver
import app.renlevo.android.model.librarydoctor.ScanOutcome
import app.renlevo.android.model.librarydoctor.StandardKey
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest

/**
 * Turns audio files on disk into [ScanOutcome] values. It reads tags,
 * pictures, and modification timestamps, and collects the cover images
 * found in the folders of the scanned tracks.
 */
public object LibraryScanner {

    /** The result of scanning a folder subtree for audio files. */
    public class ScanResult(
        /** One outcome per track, keyed by track id. */
        public val outcomes: Map<String, ScanOutcome>,
        /** Resolved path for each scanned track. */
        public val paths: Map<String, Path>,
        /** Cover-art files found on disk, root-relative. */
        public val folderImages: List<FolderImage>,
        /** The scan root; [AudioFileInfo.filePath] is relative to it. */
        private val root: Path,
        /** Folder (root-relative) → the file names it contains. */
        public val folderListings: Map<String, List<String>>,
    )

    /** Scan [tracks] under [root]; [overrides] map a trackId to a user-relocated path. */
    public fun scan(tracks: List<Track>, root: Path, overrides: Map<String, String>): ScanResult {
        val outcomes = LinkedHashMap<String, ScanOutcome>()
        val paths = LinkedHashMap<String, Path>()
        /**
         * A sorted set lists each folder once, even when many tracks share it, and keeps listings
         * and images in folder-path order.
         */
        val folders = sortedSetOf<String>()
        val rootString = root.toString()
        for (track in tracks) {
            // An override replaces the track's own path whenever the id has one.
            val pathString = if (overrides.containsKey(track.id)) overrides[track.id] else track.path
            val resolved = PathResolver.resolve(
                pathString,
                rootString,
                ::fileExists,
                ::listDirectory,
            )
            if (resolved == null) {
                // An unresolved track gets no entry in paths, so paths can hold fewer ids than
                // outcomes.
                outcomes[track.id] = ScanOutcome.Missing
                continue
            }
            val path = Paths.get(resolved)
            paths[track.id] = path
            path.parent?.let { folders.add(it.toString()) }
            outcomes[track.id] = analyzeFile(id = track.id, path = path, root = root)
        }

        val folderImages = ArrayList<FolderImage>()
        val folderListings = LinkedHashMap<String, List<String>>()
        for (folder in folders) {
            val folderPath = Paths.get(folder)
            // An unreadable folder is still recorded, with an empty listing. Sorting keeps the
            // image order stable across scans.
            val names = listNames(folderPath).orEmpty().sorted()
            folderListings[relativePath(Paths.get(folder), root)] = names
            for (name in names) {
                val lower = name.lowercase()
                val dot = lower.lastIndexOf('.')
                // This skips names with no dot and names starting with their only dot, such as
                // ".png", whose stem would be empty.
                if (dot <= 0) continue
                // The match ignores case, so "Cover.JPG" gives stem "cover" and extension "jpg".
                // The original name is kept for the path and the kind.
                if (lower.substring(0, dot) !in coverNames) continue
                if (lower.substring(dot + 1) !in imageExtensions) continue
                val imagePath = Paths.get(folder).resolve(name)
                folderImages.add(FolderImage(
                    filePath = relativePath(imagePath, root),
                    kind = ImageKind.fromFileName(name),
                ))
            }
        }
        return ScanResult(
            outcomes = outcomes,
            paths = paths,
            folderImages = folderImages,
            root = root,
            folderListings = folderListings,
        )
    }

    /**
     * Analyze a single audio file into a [ScanOutcome] — tags, cover metadata,
     * and file info. Never throws for a bad file: an unsupported or unknown
     * format yields a [ScanOutcome.Failed], any other error a [ScanOutcome.Error]
     * carrying the exception's message.
     */
    public fun analyzeFile(id: String, path: Path, root: Path): ScanOutcome {
        // This is computed outside the try so Failed outcomes can report it. A name with no dot
        // gives "".
        val ext = path.fileName.toString().substringAfterLast('.', "").lowercase()
        return try {
            val audio = TagEditor.detectFormat(path)
            val raw = TagEditor.readTags(path)
            val cover = TagEditor.readCoverArt(path)
            val format = toFormat(audio)
            ScanOutcome.Ok(AudioFileInfo(
                trackId = id,
                filePath = relativePath(path, root),
                format = format,
                tags = raw.entries.mapNotNull { (field, value) ->
                    keysByField[field]?.let { it to value }
                }.toMap(),
                pictureCount = cover?.pictureCount ?: 0,
                pictureChecksum = cover?.data?.let { sha256Hex(it) },
                pictureMimeType = cover?.mimeType,
                originalReleaseDate = if (format == FileFormat.M4A) {
                    // The release date is read only for M4A; every other format records null.
                    TagEditor.readReleaseDate(path)
                } else {
                    null
                },
                lastModifiedMillis = runCatching {
                    // An unreadable timestamp leaves the field null instead of failing the whole
                    // file.
                    Files.getLastModifiedTime(path).toMillis()
                }.getOrNull(),
            ))
        } catch (e: LibraryDoctorErrors.UnsupportedFile) {
            ScanOutcome.Failed(ext = ext, reason = e.reason)
        } catch (e: LibraryDoctorErrors.UnknownExtension) {
            ScanOutcome.Failed(ext = ext)
        } catch (e: Exception) {
            // This stays last so the two specific catches above still apply. An exception with no
            // message reports its class name.
            ScanOutcome.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Map the detected [AudioFormat] to the model's [FileFormat]. */
    public fun toFormat(format: AudioFormat): FileFormat {
        return when (format) {
            AudioFormat.FLAC -> FileFormat.FLAC
            AudioFormat.MP3 -> FileFormat.MP3
            AudioFormat.M4A -> FileFormat.M4A
            AudioFormat.OGG_VORBIS -> FileFormat.OGG_VORBIS
            AudioFormat.OPUS -> FileFormat.OPUS
            AudioFormat.SPEEX -> FileFormat.SPEEX
            AudioFormat.WAV -> FileFormat.WAV
            AudioFormat.AIFF -> FileFormat.AIFF
            AudioFormat.APE -> FileFormat.APE
            AudioFormat.WAVPACK -> FileFormat.WAVPACK
            AudioFormat.MUSEPACK -> FileFormat.MUSEPACK
            AudioFormat.TRUE_AUDIO -> FileFormat.TRUE_AUDIO
            AudioFormat.WMA -> FileFormat.WMA
            AudioFormat.OGG_FLAC -> FileFormat.OGG_FLAC
            AudioFormat.DSF -> FileFormat.DSF
            AudioFormat.DSDIFF -> FileFormat.DSDIFF
            AudioFormat.MATROSKA -> FileFormat.MATROSKA
            AudioFormat.ADTS -> FileFormat.ADTS
        }
    }

    /** Map each editor [TagField] to the [StandardKey] that has its serial name. */
    private val keysByField: Map<TagField, StandardKey> = run {
        // This relies on the enum descriptor's element index matching the entry's ordinal.
        val descriptor = TagField.serializer().descriptor
        TagField.entries.mapNotNull { field ->
            val name = descriptor.getElementName(field.ordinal)
            // A field whose serial name has no StandardKey gets no entry, so its tag values are
            // left out of scan results.
            val key = StandardKey.entries.find { it.key == name }
            key?.let { field to it }
        }.toMap()
    }

    /** File stems (lowercased) that name a folder's cover art. */
    private val coverNames = setOf("cover", "folder", "front")

    /** Image extensions (lowercased) recognized as cover art files. */
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

    /** Root-relative path with '/' separators; just the file name when [path] does not live under [root]. */
    public fun relativePath(path: Path, root: Path): String {
        val absRoot = root.toAbsolutePath().normalize()
        val absPath = path.toAbsolutePath().normalize()
        // startsWith compares whole path components, so "/music2/a.flac" is not under "/music".
        // Under root "/music", "/music/A/b.flac" gives "A/b.flac".
        return if (absPath.startsWith(absRoot)) {
            absRoot.relativize(absPath).toString().replace('\\', '/')
        } else {
            // Files outside the root keep only their name, so two of them can produce the same
            // string.
            absPath.fileName.toString()
        }
    }

    /** File names directly inside [path]; null when unreadable. */
    private fun listNames(path: Path): List<String>? =
        runCatching {
            // use closes the stream, which holds an open directory handle until closed.
            Files.list(path).use { stream ->
                stream.map { it.fileName.toString() }.toList()
            }
        }.getOrNull()

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, giving 64 characters in all.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Path strings that Paths.get rejects count as missing instead of throwing.
     */
    private fun fileExists(path: String): Boolean =
        runCatching { Files.exists(Paths.get(path)) }.getOrDefault(false)

    /** File names directly inside [path] for the path resolver; null when unreadable. */
    private fun listDirectory(path: String): List<String>? {
        return listNames(Paths.get(path))
    }
}
