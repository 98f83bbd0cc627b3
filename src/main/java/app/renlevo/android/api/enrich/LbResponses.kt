/*
 * Declares the serializable shapes that ListenBrainz JSON answers decode into, with snake_case
 * keys mapped to Kotlin names through SerialName. Every field has a default, so a key the answer
 * leaves out reads as that default. Listens nest from the response through its payload to each
 * listen and its track metadata, and feedback rows share that same metadata type.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** validate-token: whether the token is good and whose it is. */
@Serializable
internal data class LbTokenCheck(
    val valid: Boolean = false,
    val message: String? = null,
    @SerialName("user_name") val userName: String? = null,
)

/**
 * The names a listen or feedback row carries; a missing artist or track name reads as an empty
 * string, and a missing release as null.
 */
@Serializable
internal data class LbTrackMetadata(
    @SerialName("artist_name") val artistName: String = "",
    @SerialName("track_name") val trackName: String = "",
    @SerialName("release_name") val releaseName: String? = null,
)

/**
 * A listen without a timestamp reads as 0, and one without metadata as empty names.
 */
@Serializable
internal data class LbListen(
    @SerialName("listened_at") val listenedAt: Long = 0L,
    @SerialName("track_metadata") val trackMetadata: LbTrackMetadata = LbTrackMetadata(),
)

/**
 * An answer with no listens array decodes to an empty list.
 */
@Serializable
internal data class LbListensPayload(val listens: List<LbListen> = emptyList())

/**
 * The outer object of a listens answer: `{"payload": {"listens": [...]}}`.
 */
@Serializable
internal data class LbListensResponse(val payload: LbListensPayload = LbListensPayload())

/** One loved (score 1) or hated (-1) recording, with its names when asked for metadata. */
@Serializable
internal data class LbFeedback(
    val created: Long = 0L,
    val score: Int = 0,
    @SerialName("recording_mbid") val recordingMbid: String? = null,
    @SerialName("recording_msid") val recordingMsid: String? = null,
    @SerialName("track_metadata") val trackMetadata: LbTrackMetadata? = null,
)

/**
 * A missing feedback array gives an empty list.
 */
@Serializable
internal data class LbFeedbackResponse(val feedback: List<LbFeedback> = emptyList())

/** metadata/lookup: the recording an artist and title name; empty when none matches. */
@Serializable
internal data class LbLookup(
    @SerialName("recording_mbid") val recordingMbid: String? = null,
    @SerialName("recording_name") val recordingName: String? = null,
    @SerialName("artist_credit_name") val artistCreditName: String? = null,
    @SerialName("release_name") val releaseName: String? = null,
)

/** A row of the labs similar-recordings answer. */
@Serializable
internal data class LbSimilarRecording(
    @SerialName("recording_mbid") val recordingMbid: String? = null,
    @SerialName("recording_name") val recordingName: String? = null,
    @SerialName("artist_credit_name") val artistCreditName: String? = null,
    @SerialName("release_name") val releaseName: String? = null,
    val score: Double? = null,
)
