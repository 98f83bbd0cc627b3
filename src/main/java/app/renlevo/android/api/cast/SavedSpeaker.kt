package app.renlevo.android.api.cast

import kotlinx.serialization.Serializable

/** A speaker the person kept: added by its address or renamed, listed even when a search does not find it. */
@Serializable
data class SavedSpeaker(
    /** The device's unique name, by which it is matched to what a search finds. */
    val udn: String,
    /** The name the device gave itself when it was saved. */
    val name: String,
    /** The URL of its device description, asked directly on each search. */
    val location: String,
    /** The name the person gave it; null when none. */
    val nickname: String? = null,
)
