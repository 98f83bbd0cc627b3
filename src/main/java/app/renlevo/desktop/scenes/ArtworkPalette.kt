package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.ImageBitmap
import app.renlevo.android.model.ColorPalette
import app.renlevo.android.model.PaletteCache

/** Palette extraction over a decoded cover-art bitmap, memoised by a shared [PaletteCache]. */
internal object ArtworkPalette {
    private val cache = PaletteCache()

    /** Returns the cached palette for [albumId], else extracts one from the pixels of [bitmap].
     *  Returns null for an empty bitmap. [sampleSize] is forwarded to the cache. */
    fun extractPalette(albumId: String, bitmap: ImageBitmap, sampleSize: Double?): ColorPalette? {
        // A cache hit skips both the pixel allocation and the read.
        cache.get(albumId, sampleSize)?.let { return it }
        // Holds one Int per pixel, so a 300×300 bitmap needs 90,000 entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        // A zero width or height gives an empty array, which returns before readPixels.
        if (pixels.isEmpty()) return null
        bitmap.readPixels(pixels)
        return cache.extract(pixels, bitmap.width, bitmap.height, albumId, sampleSize)
    }
}
