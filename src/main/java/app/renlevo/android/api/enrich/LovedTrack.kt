package app.renlevo.android.api.enrich

import app.renlevo.android.model.ListenerSource

/** A track the user loved on Last.fm or ListenBrainz ([source]), and when. */
data class LovedTrack(
    val title: String,
    val artist: String,
    val lovedAtMs: Long,
    val source: ListenerSource,
)
