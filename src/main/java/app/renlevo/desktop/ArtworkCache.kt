package app.renlevo.desktop

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import app.renlevo.desktop.data.DataDirectories
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * The cover art of the whole app. An image is asked for by a key (a cover-art id, or the image's
 * URL) and a size; it is fetched over HTTP, decoded with Skia, scaled down to at most that many
 * pixels on its longer side (0 keeps it whole) and kept in memory, least recently used first out.
 * While caching is on, the fetched files are also kept on disk, so covers outlive the session.
 *
 * [load] only looks: it is cheap enough for composition, and a composable that called it is
 * recomposed once a later fetch adds an image. [loadWith] fetches.
 */
object ArtworkCache {
    /** Decoded bytes kept in memory. */
    private const val MEMORY_LIMIT_BYTES = 192L * 1024 * 1024

    /** Fetched files kept on disk while caching is on; the oldest used go first. */
    private const val DISK_LIMIT_BYTES = 512L * 1024 * 1024

    /** Query parameters that carry the sign-in and change on every URL the server client builds. */
    private val AUTH_PARAMETERS = setOf("u", "t", "s", "p", "apiKey", "c", "v", "f")

    @Volatile
    private var http: OkHttpClient = OkHttpClient()

    @Volatile
    private var cachingEnabled: () -> Boolean = { true }

    @Volatile
    private var diskDir: Path? = null

    private val memory = ByteLru<ImageBitmap>(MEMORY_LIMIT_BYTES) { it.width.toLong() * it.height * 4 }

    /** Bumped whenever an image is added; [load] reads it, so its readers recompose. */
    private val generation = mutableIntStateOf(0)

    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<ImageBitmap?>>()

    /** Whether fetched files are kept on disk; asked on each fetch. */
    fun setCachingEnabled(enabled: () -> Boolean) {
        cachingEnabled = enabled
    }

    /** The HTTP client images are fetched with (the server's, so its certificates apply). */
    fun useClient(client: OkHttpClient) {
        http = client
    }

    /** The image of [key] at [size], when it is in memory; null otherwise. */
    fun load(key: String, size: Int): ImageBitmap? {
        generation.intValue
        return memory.get(entryKey(key, size))
    }

    /**
     * The image of [key] at [size]: from memory, else from the disk cache, else fetched from the
     * URL [loader] gives for the key and size (null: nothing to fetch). Null when it can't be had.
     * Concurrent calls for the same image share one fetch.
     */
    suspend fun loadWith(key: String, size: Int, loader: suspend (String, Int) -> String?): ImageBitmap? {
        val entry = entryKey(key, size)
        memory.get(entry)?.let { return it }
        val pending = CompletableDeferred<ImageBitmap?>()
        val running = inFlight.putIfAbsent(entry, pending)
        if (running != null) return try {
            running.await()
        } catch (e: CancellationException) {
            currentCoroutineContext().ensureActive()
            loadWith(key, size, loader)
        }
        val bitmap = try {
            withContext(Dispatchers.IO) {
                val bytes = readDisk(key) ?: loader(key, size)?.let { url -> fetch(url)?.also { writeDisk(key, it) } }
                bytes?.let { decode(it, size) }
            }
        } catch (e: CancellationException) {
            inFlight.remove(entry, pending)
            pending.cancel()
            throw e
        } catch (e: Exception) {
            null
        }
        if (bitmap != null) store(entry, bitmap)
        pending.complete(bitmap)
        inFlight.remove(entry)
        return bitmap
    }

    /** The copy of [key] at [size] shrunk [factor] times (a blurred backdrop's source), when in memory. */
    fun loadScaled(key: String, size: Int, factor: Float): ImageBitmap? {
        generation.intValue
        return memory.get(scaledKey(key, size, factor))
    }

    /** [loadScaled], making the copy from the image at [size] when that is in memory. */
    suspend fun loadScaledAsync(key: String, size: Int, factor: Float): ImageBitmap? {
        val entry = scaledKey(key, size, factor)
        memory.get(entry)?.let { return it }
        val base = memory.get(entryKey(key, size)) ?: return null
        val width = (base.width / factor.coerceAtLeast(1f)).toInt().coerceAtLeast(1)
        val height = (base.height / factor.coerceAtLeast(1f)).toInt().coerceAtLeast(1)
        val scaled = withContext(Dispatchers.Default) { resize(base, width, height) }
        store(entry, scaled)
        return scaled
    }

    /** The key and size of the largest image of [key] in memory, if any. */
    fun lookup(key: String): Pair<String, Int>? {
        val prefix = keyOf(key) + "|"
        return memory.keys()
            .filter { it.startsWith(prefix) && it.count { c -> c == '|' } == 1 }
            .mapNotNull { it.substringAfter('|').toIntOrNull() }
            .maxOrNull()
            ?.let { key to it }
    }

    /** Bytes of the images kept on disk. */
    fun cacheBytes(): Long = diskFiles().sumOf { Files.size(it) }

    /** Number of images kept on disk. */
    fun cacheCount(): Int = diskFiles().size

    /** Forgets every image, in memory and on disk. */
    fun clear() {
        memory.clear()
        diskFiles().forEach { Files.deleteIfExists(it) }
        generation.intValue++
    }

    /**
     * The part of [key] that names the image: a URL without the sign-in parameters, which the
     * server client draws afresh for every URL; any other key as it is.
     */
    fun keyOf(key: String): String {
        val url = key.toHttpUrlOrNull() ?: return key
        val builder = url.newBuilder()
        AUTH_PARAMETERS.forEach { builder.removeAllQueryParameters(it) }
        return builder.build().toString()
    }

    private fun entryKey(key: String, size: Int) = keyOf(key) + "|" + size

    private fun scaledKey(key: String, size: Int, factor: Float) = entryKey(key, size) + "|" + factor

    private fun store(entry: String, bitmap: ImageBitmap) {
        memory.put(entry, bitmap)
        generation.intValue++
    }

    private fun fetch(url: String): ByteArray? =
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.bytes()?.takeIf { it.isNotEmpty() } else null
        }

    /** [bytes] decoded, scaled down to [size] on the longer side when larger. */
    private fun decode(bytes: ByteArray, size: Int): ImageBitmap {
        val image = Image.makeFromEncoded(bytes)
        val longer = maxOf(image.width, image.height)
        if (size <= 0 || longer <= size) return image.toComposeImageBitmap()
        val scale = size.toFloat() / longer
        return scaled(image, (image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1))
    }

    private fun resize(bitmap: ImageBitmap, width: Int, height: Int): ImageBitmap =
        scaled(Image.makeFromBitmap(bitmap.asSkiaBitmap()), width, height)

    private fun scaled(image: Image, width: Int, height: Int): ImageBitmap {
        val surface = Surface.makeRasterN32Premul(width, height)
        surface.canvas.drawImageRect(image, Rect.makeWH(width.toFloat(), height.toFloat()))
        return surface.makeImageSnapshot().toComposeImageBitmap()
    }

    private fun diskDirectory(): Path =
        diskDir ?: DataDirectories.dataDir().resolve("artwork-cache").also { diskDir = it }

    private fun diskFile(key: String): Path {
        val digest = MessageDigest.getInstance("SHA-256").digest(keyOf(key).toByteArray())
        return diskDirectory().resolve(digest.joinToString("") { "%02x".format(it) })
    }

    private fun readDisk(key: String): ByteArray? {
        if (!cachingEnabled()) return null
        val file = diskFile(key)
        if (!Files.isRegularFile(file)) return null
        runCatching { Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis())) }
        return runCatching { Files.readAllBytes(file) }.getOrNull()
    }

    private fun writeDisk(key: String, bytes: ByteArray) {
        if (!cachingEnabled()) return
        runCatching {
            val file = diskFile(key)
            Files.createDirectories(file.parent)
            val part = file.resolveSibling(file.fileName.toString() + ".part")
            Files.write(part, bytes)
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            trimDisk()
        }
    }

    /** Deletes the least recently used files until the rest fit [DISK_LIMIT_BYTES]. */
    private fun trimDisk() {
        val files = diskFiles().sortedBy { Files.getLastModifiedTime(it).toMillis() }
        var total = files.sumOf { Files.size(it) }
        for (file in files) {
            if (total <= DISK_LIMIT_BYTES) break
            total -= Files.size(file)
            Files.deleteIfExists(file)
        }
    }

    private fun diskFiles(): List<Path> {
        val dir = diskDirectory()
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { stream ->
            stream.filter { Files.isRegularFile(it) && !it.fileName.toString().endsWith(".part") }.toList()
        }
    }
}

/**
 * A map that keeps at most [maxBytes] worth of values ([sizeOf] each): adding past that drops the
 * entries used longest ago. A value larger than the whole budget is not kept.
 */
internal class ByteLru<V>(private val maxBytes: Long, private val sizeOf: (V) -> Long) {
    private val entries = LinkedHashMap<String, V>(16, 0.75f, true)
    private var total = 0L

    @Synchronized
    fun get(key: String): V? = entries[key]

    @Synchronized
    fun put(key: String, value: V) {
        entries.remove(key)?.let { total -= sizeOf(it) }
        val size = sizeOf(value)
        if (size > maxBytes) return
        entries[key] = value
        total += size
        val eldest = entries.entries.iterator()
        while (total > maxBytes && eldest.hasNext()) {
            val entry = eldest.next()
            total -= sizeOf(entry.value)
            eldest.remove()
        }
    }

    @Synchronized
    fun keys(): List<String> = entries.keys.toList()

    @Synchronized
    fun bytes(): Long = total

    @Synchronized
    fun clear() {
        entries.clear()
        total = 0
    }
}
