/*
 * Returns a track's compilation cover for composition, reading the setting and the API's cover
 * state so that any change recomposes and recomputes it.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import app.renlevo.android.model.Track

@Composable
fun rememberCompilationSongCover(appContext: AppContext, track: Track?): String? {
    val enabled = appContext.settingsStore.settingsFlow().collectAsState().value.compilationSongCover
    val state = appContext.mediaApi.compilationCovers().collectAsState()
    // Restarts only when the track id or setting changes; nothing loads while disabled or with no
    // track.
    LaunchedEffect(track?.id, enabled) {
        if (enabled && track != null) {
            appContext.mediaApi.loadCompilationCover(track)
        }
    }
    return remember(track?.id, track?.albumArtist, track?.artist, enabled, state.value) {
        appContext.mediaApi.compilationCoverFor(track, enabled)
    }
}
