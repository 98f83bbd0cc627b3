/*
 * Captures a list and an index for a nullable action; when the action is null, running the result
 * has no effect.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

fun trackListIndexRunnerAction(action: ((List<Track>, Int) -> Unit)?, tracks: List<Track>, index: Int): () -> Unit =
    { action?.invoke(tracks, index) }
