/*
 * Accepts any track and always returns null, doing nothing else.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal object TrackNoOpFunction : (Track) -> Nothing? {
    override fun invoke(t: Track): Nothing? = null
}
