/*
 * Holds one reused lambda that draws a given bitmap filling its parent, cropped to keep its aspect
 * ratio, with no content description.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

internal object RadioSongCoverSingletons {
    val coverImageLambda: @Composable (ImageBitmap) -> Unit =
        { bmp -> Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}
