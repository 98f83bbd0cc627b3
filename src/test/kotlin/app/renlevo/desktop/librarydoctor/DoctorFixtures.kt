/*
 * Builds inputs for Library Doctor tests: small FLAC and WAV files written byte by byte, then
 * tagged through TagAccessor and jaudiotagger, noise PNG images, and fake song and server-lyrics
 * sources. viewModel wires those fakes, a settings file and journal in the given folder, and one
 * online address used for all three online endpoints into a LibraryDoctorViewModel. Random
 * generators use fixed seeds, so every call yields the same bytes.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LyricsSource
import app.renlevo.android.api.librarydoctor.TrackInfo
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import org.jaudiotagger.audio.AudioFileIO

/** Small song files written from scratch, tagged with jaudiotagger, and fake sources. */
object DoctorFixtures {
    init {
        // Silences jaudiotagger's logging once, when the object is first used.
        Logger.getLogger("org.jaudiotagger").level = Level.OFF
    }

    /** A FLAC stream: STREAMINFO with an MD5, then [audio] bytes standing for the frames. */
    fun flac(path: Path, tags: Map<TagField, String> = emptyMap(), cover: ByteArray? = null, audio: ByteArray = Random(1).nextBytes(4000)): Path {
        // STREAMINFO's 34 bytes: block sizes of 4096, six zero bytes of frame sizes, one 64-bit
        // word packing 44100 Hz, two channels, 16 bits and 1000 total samples, then 16 bytes in
        // the MD5 field.
        val info = ByteBuffer.allocate(34)
            .putShort(4096).putShort(4096).put(ByteArray(6))
            .putLong((44100L shl 44) or (1L shl 41) or (15L shl 36) or 1000L)
            .put(ByteArray(16) { (it * 7).toByte() })
        Files.createDirectories(path.parent)
        // The byte 0x80 marks STREAMINFO as the last metadata block, 34 bytes long; 0xFF 0xF8 is
        // the frame sync code ahead of the audio bytes.
        Files.write(path, "fLaC".toByteArray() + byteArrayOf(0x80.toByte(), 0, 0, 34) + info.array() + byteArrayOf(0xFF.toByte(), 0xF8.toByte()) + audio)
        return tag(path, "flac", tags, cover)
    }

    /** A PCM WAV file (mono, 8 kHz, 16 bit) of noise. */
    fun wav(path: Path, tags: Map<TagField, String> = emptyMap()): Path {
        val data = Random(2).nextBytes(3200)
        val fmt = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).array()
        val body = "WAVE".toByteArray() + chunk("fmt ", fmt) + chunk("data", data)
        Files.createDirectories(path.parent)
        // The RIFF size counts everything after it: the WAVE tag and both chunks.
        Files.write(path, "RIFF".toByteArray() + le32(body.size) + body)
        return tag(path, "wav", tags, null)
    }

    private fun chunk(id: String, data: ByteArray) = id.toByteArray() + le32(data.size) + data

    private fun le32(n: Int) = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(n).array()

    private fun tag(path: Path, ext: String, tags: Map<TagField, String>, cover: ByteArray?): Path {
        // A file with no tags and no cover skips jaudiotagger and stays exactly as written.
        if (tags.isEmpty() && cover == null) return path
        // The first format listed for the extension decides how fields and cover are written, and
        // the file is saved back in place.
        val format = AudioFormat.formatsFor(ext).first()
        val file = AudioFileIO.readAs(path.toFile(), ext)
        TagAccessor.writeFields(file, format, tags, emptySet())
        cover?.let { TagAccessor.writeCover(file, format, it, "image/png") }
        AudioFileIO.write(file)
        return path
    }

    /** A real PNG image of noise, [size] pixels square. */
    fun png(size: Int = 24, seed: Int = 3): ByteArray {
        val random = Random(seed)
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        // Each pixel takes a random RGB value from the seeded generator, so the same size and seed
        // give the same PNG.
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, random.nextInt())
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    class Songs(private val tracks: List<Track>) : SongSource {
        override suspend fun loadTracks(folderIdOrAlbumId: String?) = tracks
        override suspend fun getScanStatus() = ScanStatus(false, tracks.size.toLong(), 1, null, null, null)
        /**
         * Only tracks whose path is among those requested are kept, so path is non-null where !!
         * applies.
         */
        override suspend fun findFileTitles(paths: List<String>) = tracks.filter { it.path in paths }.associate { it.path!! to it.title }
        override suspend fun isLibraryReady() = true
    }

    /** The server's lyrics: songs in [withLyrics] have them. */
    class ServerLyrics(private val withLyrics: Set<String>) : LyricsSource {
        override fun isEnabled() = true
        override suspend fun searchTracks(offset: Int, count: Int) = emptyList<Track>()
        override suspend fun loadValues(values: List<String>) = emptyMap<String, String>()
        /**
         * Only queries listed in withLyrics report lyrics; the other lookups return empty results
         * or false.
         */
        override suspend fun hasLyrics(query: String) = query in withLyrics
        override suspend fun searchTrackItems(offset: Int, count: Int) = emptyList<TrackInfo>()
        override suspend fun hasWordTiming(query: String) = false
    }

    /** A view model over [tracks] with its settings and journal in [dir], online services at [online]. */
    fun viewModel(
        scope: CoroutineScope,
        dir: Path,
        tracks: List<Track>,
        platform: String = "Linux",
        online: String = "http://127.0.0.1:9",
        serverLyrics: Set<String> = emptySet(),
    ) = LibraryDoctorViewModel(
        scope = scope,
        serverUrl = { "http://music.example" },
        songSources = { Songs(tracks) },
        lyricsSources = { ServerLyrics(serverLyrics) },
        online = OnlineSources(OkHttpClient(), online, online, online, musicBrainzInterval = 0),
        configStore = ServerConfigStore(dir.resolve("settings.json")),
        journal = TagWriteJournal(dir.resolve("journal.json")),
        platform = platform,
    )
}
