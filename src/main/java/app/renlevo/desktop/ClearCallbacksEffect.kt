/*
 * Dispose result that resets both global key callbacks to null when its effect is disposed.
 */
package app.renlevo.desktop

import androidx.compose.runtime.DisposableEffectResult

class ClearCallbacksEffect : DisposableEffectResult {
            override fun dispose() {
                KeyHandlers.keyEventHandler = null
                KeyHandlers.defaultAction = null
            }
        }
