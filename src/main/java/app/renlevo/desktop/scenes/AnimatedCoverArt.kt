/*
 * Fetches the bytes for data off the main thread, decodes them into frames, and shows one frame at
 * a time, advancing after each frame's delay. Nothing is drawn while data is null, while loading
 * runs, or when loading or decoding gives null.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import app.renlevo.desktop.scenes.AnimatedImageDecoder.Frames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun AnimatedCoverArt(
  data: String?,
  loader: suspend (String) -> ByteArray?,
  modifier: Modifier = Modifier,
) {
  if (data == null) return
  // Keyed on data, so a new string restarts loading and shows nothing until it finishes.
  val frames by produceState<Frames?>(null, data) {
    value = withContext(Dispatchers.IO) {
      loader(data)?.let(AnimatedImageDecoder::decodeFrames)
    }
  }
  val current = frames ?: return
  var index by remember(current) { mutableIntStateOf(0) }

  LaunchedEffect(current) {
    while (true) {
      delay(current.delaysMs[index].toLong())
      // Wraps back to the first frame, so with three images index 2 goes to 0.
      index = (index + 1) % current.images.size
    }
  }
  Image(
    bitmap = current.images[index],
    contentDescription = null,
    modifier = modifier,
    contentScale = ContentScale.Crop,
  )
}
