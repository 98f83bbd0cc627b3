package app.renlevo.desktop.artwork

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.ImageBitmap
import app.renlevo.desktop.ArtworkCache

/** Cover art for composables, through the app's [ArtworkCache]. */
object BitmapLoader {
    /**
     * The image at [url], at most [sizePx] pixels on its longer side: null while it loads (and when
     * it can't be had), then the image, the caller recomposed when it arrives. URLs the server
     * client builds for one cover differ only in their sign-in parameters and count as one image.
     */
    @Composable
    fun loadBitmap(url: String?, sizePx: Int = 400): ImageBitmap? {
        if (url == null) return null
        val bitmap = ArtworkCache.load(url, sizePx)
        LaunchedEffect(ArtworkCache.keyOf(url), sizePx, bitmap == null) {
            if (bitmap == null) ArtworkCache.loadWith(url, sizePx) { key, _ -> key }
        }
        return bitmap
    }
}
