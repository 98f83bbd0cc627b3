/*
 * Turns animated image bytes into Compose bitmaps and per-frame delays using Skia's Codec. A
 * single bitmap is allocated, and each frame is decoded into it and then cloned. An exception
 * during decoding yields false or null rather than propagating.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import app.renlevo.android.model.FrameDelays
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

internal object AnimatedImageDecoder {
  data class Frames(val images: List<ImageBitmap>, val delaysMs: List<Int>)

  fun isAnimated(bytes: ByteArray): Boolean = runCatching {
    Codec.makeFromData(Data.makeFromBytes(bytes)).frameCount > 1
  }.getOrDefault(false)

  fun decodeFrames(bytes: ByteArray): Frames? = runCatching {
    val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
    val count = codec.frameCount
    if (count < 2 || count > 300) return null
    val info = codec.imageInfo
    // Frames are counted at four bytes per pixel, so 500x500 with 300 frames needs 300,000,000
    // bytes, which exceeds 268,435,456 and is rejected.
    if (info.width.toLong() * info.height * 4L * count > MAX_DECODED_BYTES) return null
    val metadata = codec.framesInfo
    val images = ArrayList<ImageBitmap>(count)
    val reusable = Bitmap().also { it.allocPixels(info) }
    // Passing index - 1 asks the codec to draw onto the prior frame's pixels; if that throws, the
    // bitmap is cleared and the frame is decoded alone.
    repeat(count) { index ->
      val reusedPreviousFrame = index > 0 &&
        runCatching { codec.readPixels(reusable, index, index - 1) }.isSuccess
      if (!reusedPreviousFrame) {
        reusable.erase(0)
        codec.readPixels(reusable, index)
      }
      // The same bitmap is reused for decoding, so each frame keeps its own copy.
      images += reusable.makeClone()?.asComposeImageBitmap() ?: return null
    }
    Frames(images, metadata.map { FrameDelays.toDelayMs(it.duration) })
  }.getOrNull()

  private const val MAX_DECODED_BYTES = 256L * 1024L * 1024L
}
