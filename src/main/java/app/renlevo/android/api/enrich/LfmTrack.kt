/*
 * Models a serialized track record in which every field is optional and null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LfmTrack(
    val listeners: String? = null,
    val playcount: String? = null,
    val userloved: String? = null,
    val toptags: LfmTags? = null,
    val album: LfmTrackAlbum? = null,
)
