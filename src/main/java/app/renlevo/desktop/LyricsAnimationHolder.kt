package app.renlevo.desktop

import androidx.compose.runtime.Composable
import app.renlevo.android.model.LyricsAnimationSpeed

/**
 * Indirection so composables can read the user's lyrics-animation preference
 * without passing it through every screen composable.
 */
internal object LyricsAnimationHolder {
    @Volatile
    private var provider: (() -> LyricsAnimationSpeed)? = null

    /**
     * Replaces any earlier provider; the last call wins.
     */
    fun setProvider(provider: () -> LyricsAnimationSpeed) {
        this.provider = provider
    }

    val current: LyricsAnimationSpeed
        /**
         * Until a provider is set, the default speed is returned.
         */
        @Composable get() = provider?.invoke() ?: LyricsAnimationSpeed.defaultValue()
}
