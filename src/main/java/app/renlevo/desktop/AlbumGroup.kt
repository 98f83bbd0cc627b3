/*
 * Holds two composable lambdas that each draw the given bitmap filling its box, cropped to keep
 * its aspect ratio, with no content description.
 */
package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

internal object AlbumGroup {
    /**
     * Held as object fields, so each use gets the same lambda instance.
     */
    val artworkLambda1: @Composable (ImageBitmap) -> Unit = { bitmap ->
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    val artworkLambda2: @Composable (ImageBitmap) -> Unit = { bitmap ->
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
