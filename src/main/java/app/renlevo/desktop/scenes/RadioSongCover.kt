/*
 * Resolves a cover-art string to a bitmap through ArtworkCache and draws it three ways: cropped
 * cover, fitted logo or blurred backdrop. rememberRadioSongCover reads the cache synchronously and
 * starts an asynchronous load when nothing is cached. The backdrop keeps a map from loader key to
 * request, so the callbacks handed to BlurredBackdrop can turn a key back into a load.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.BlurredBackdrop
import app.renlevo.desktop.DesktopLocals

@Composable
internal fun rememberRadioSongCover(songCoverArt: String?): ImageBitmap? {
    // Recomputed only when songCoverArt changes. A string the cache doesn't know falls back to
    // size 0, e.g. "a.jpg" becomes ("a.jpg", 0).
    val request = remember(songCoverArt) { songCoverArt?.let { ArtworkCache.lookup(it) ?: (it to 0) } }
    val bitmap = request?.let { (url, size) -> ArtworkCache.load(url, size) }
    // Keying on bitmap == null restarts the effect whenever the cached bitmap appears or
    // disappears. A null request exits early.
    LaunchedEffect(request, bitmap == null) {
        val (url, size) = request ?: return@LaunchedEffect
        if (bitmap == null && songCoverArt != null) {
            // The loader lambda ignores both of its arguments and always yields songCoverArt.
            ArtworkCache.loadWith(url, size) { _, _ -> songCoverArt }
        }
    }
    return bitmap
}

/** Square-crop of the current song's cover, without the blur. Renders
 *  nothing while the cover is not available. */
@Composable
internal fun RadioSongCover(songCoverArt: String, modifier: Modifier = Modifier.fillMaxSize()) {
    // Returning early emits no Image at all while the bitmap is null.
    val bitmap = rememberRadioSongCover(songCoverArt) ?: return
    Image(bitmap = bitmap, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

/** Heavily blurred cover art used as a backdrop. */
@Composable
internal fun RadioBlurredBackdrop(songCoverArt: String, modifier: Modifier) {
    // Loader key ("url|size") -> (cover art id, loader request)
    val requestByKey = remember { HashMap<String, Pair<String, Pair<String, Int>>>() }
    val request = ArtworkCache.lookup(songCoverArt) ?: (songCoverArt to 0)
    // Example: a request of ("a.jpg", 0) gives the key "a.jpg|0".
    val key = "${request.first}|${request.second}"
    // Records every key seen, and a repeated key overwrites its entry, so the callbacks below can
    // resolve any key BlurredBackdrop passes back.
    requestByKey[key] = songCoverArt to request

    // The map instance never changes, so these lambdas are created once and read the map at call
    // time.
    val lookup: (String) -> ImageBitmap? = remember(requestByKey) {
        { loaderKey -> requestByKey[loaderKey]?.second?.let { (url, size) -> ArtworkCache.load(url, size) } }
    }

    val loadImage: suspend (String) -> ImageBitmap? = remember(requestByKey) {
        { loaderKey ->
            requestByKey[loaderKey]?.let { (contentId, loaderRequest) ->
                ArtworkCache.loadWith(loaderRequest.first, loaderRequest.second) { _, _ -> contentId }
            }
        }
    }

    BlurredBackdrop(
        key,
        lookup,
        loadImage,
        DesktopLocals.compactLayout.current,
        modifier.blur(50.dp),
    ) {}
}

/** Aspect-preserving logo image, never blurred. */
@Composable
internal fun RadioStationLogo(songCoverArt: String, modifier: Modifier = Modifier.fillMaxSize()) {
    // Fit keeps the whole image with its aspect ratio, unlike the Crop used for the cover.
    val bitmap = rememberRadioSongCover(songCoverArt) ?: return
    Image(bitmap = bitmap, contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit)
}
