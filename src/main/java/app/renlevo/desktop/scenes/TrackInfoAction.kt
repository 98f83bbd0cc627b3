/*
 * Binds a track to a track callback, giving an action that takes no arguments.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

fun trackInfoAction(action: (Track) -> Unit, track: Track): () -> Unit =
    { action(track) }
