package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * Out-of-range indices still throw, because the lookup runs before null is returned.
 */
internal fun artistDetailGridKeyB(items: List<Track>): (Int) -> Any? = { index ->
    // The item is only looked up; every index maps to null.
    items[index]
    null
}
