package app.renlevo.android.api.enrich

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LfmTag(val name: String = "", val url: String? = null)

/** A track's top tags as Last.fm sends them: `toptags.tag[]`. */
@Serializable
internal data class LfmTags(val tag: List<LfmTag> = emptyList())

/** One image size: `{"#text": url, "size": "large"}`. */
@Serializable
internal data class LfmImage(@SerialName("#text") val url: String = "", val size: String = "")
