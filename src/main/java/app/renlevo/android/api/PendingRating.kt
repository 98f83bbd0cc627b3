package app.renlevo.android.api

import kotlinx.serialization.Serializable

/** A rating made while the server could not be reached, sent when it can. */
@Serializable
data class PendingRating(val itemId: String, val rating: Int, val queuedAtMs: Long)
