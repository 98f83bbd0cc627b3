package app.renlevo.desktop.scenes

import app.renlevo.android.model.PopularTrackSource

/** The name the source of the "popular" marks is shown by, as in the "Popular songs" setting. */
fun popularTrackSourceLabel(source: PopularTrackSource): String = when (source) {
    PopularTrackSource.LAST_FM -> "Last.fm"
    PopularTrackSource.LISTENBRAINZ -> "ListenBrainz"
    PopularTrackSource.OFF -> "Off"
}
