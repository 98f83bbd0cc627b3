package app.renlevo.desktop

import app.renlevo.android.model.ListenerSource

/** A listener count plus where it came from. */
internal data class ListenerReading(
    val count: Long,
    val source: ListenerSource
)
