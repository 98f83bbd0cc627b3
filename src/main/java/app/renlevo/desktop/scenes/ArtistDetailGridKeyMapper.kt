/*
 * Turns a key function on tracks into a key lookup by grid index.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal fun artistDetailGridKeyMapper(
    keyOf: (Track) -> Any?,
    items: List<Track>,
): (Int) -> Any? {
    return { index -> keyOf(items[index]) }
}
