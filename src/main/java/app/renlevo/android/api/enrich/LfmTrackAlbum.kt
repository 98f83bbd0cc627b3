/*
 * Holds an album's optional image list, which is null when the data omits it.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LfmTrackAlbum(
    val image: List<LfmImage>? = null,
)
