package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import okhttp3.OkHttpClient

internal class ImageLoader(
  okHttp: OkHttpClient? = null,
  cachingEnabled: () -> Boolean = { true },
  private val requestSize: Int = 400,
  private val urlFor: (id: String) -> String
) {

  companion object {}

  // ArtworkCache is shared, so the most recently constructed loader's caching setting applies to
  // every loader.
  init {
    // The server's client, so its certificates apply to cover fetches too.
    okHttp?.let { ArtworkCache.useClient(it) }
    ArtworkCache.setCachingEnabled(cachingEnabled)
  }

  /** Synchronous load from the memory cache (instant); null until [loadImageAsync] has fetched it. */
  fun loadImage(s: String): ImageBitmap? =
    ArtworkCache.load(s, requestSize)

  /** Synchronous scaled load. */
  fun loadImageScaled(s: String, f: Float): ImageBitmap? =
    ArtworkCache.loadScaled(s, requestSize, f)

  /** Coroutine path callers use to keep the UI thread free while the fetch runs. */
  suspend fun loadImageScaledAsync(s: String, f: Float): ImageBitmap? =
    ArtworkCache.loadScaledAsync(s, requestSize, f)

  /** Suspending load for callers that cannot afford to block their dispatcher during the fetch. */
  suspend fun loadImageAsync(s: String): ImageBitmap? =
    ArtworkCache.loadWith(s, requestSize) { id, _ -> urlFor(id) }

  fun getCacheBytes(): Long = ArtworkCache.cacheBytes()

  fun getCacheCount(): Int = ArtworkCache.cacheCount()

  // Clears the shared ArtworkCache, which affects every loader. The byte and count figures are
  // also shared totals.
  fun clearCache() {
    ArtworkCache.clear()
  }
}
