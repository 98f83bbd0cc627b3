package app.renlevo.desktop.scenes

import app.renlevo.android.model.RadioStation

/**
 * Holds the existing station, if any.
 */
private class StationHolder(existing: RadioStation?) {
    /**
     * Stays null when no existing station was passed in.
     */
    val station = existing
}
