package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import app.renlevo.desktop.artwork.BitmapLoader

/**
 * The cover at [url] as a painter for `Image`: clear while it loads (or when there is none), the
 * cover once it has arrived.
 */
@Composable
fun coverArtPainter(url: String?, sizePx: Int = 400): Painter {
    val bitmap = BitmapLoader.loadBitmap(url, sizePx)
    return remember(bitmap) { bitmap?.let { BitmapPainter(it) } ?: ColorPainter(Color.Transparent) }
}
