package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * The user's own fix of a song's tags, shown in place of the server's values on this device; the
 * music files stay as they are. [id] is the song's id, [displayName] how the song was named when
 * the fix was made; a null field keeps the server's value.
 */
@Serializable
data class MetadataCorrection(
    val id: String,
    val displayName: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val genre: String? = null,
    val year: Int? = null,
)
