package app.renlevo.desktop.librarydoctor

import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.flac.FlacTag
import org.jaudiotagger.tag.images.ArtworkFactory
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag

/**
 * Maps the editor's [TagField]s onto jaudiotagger per format. Most fields are jaudiotagger's
 * common keys. Vorbis comments (FLAC, Ogg Vorbis) hold the release date, album version and the
 * second year and album-artist tags under their own names; in M4A the release date is the same
 * atom as the year; other formats can't hold those.
 */
object TagAccessor {
    private val commonKeys: Map<TagField, FieldKey> = mapOf(
        TagField.TITLE to FieldKey.TITLE,
        TagField.ARTIST to FieldKey.ARTIST,
        TagField.ALBUM to FieldKey.ALBUM,
        TagField.ALBUM_ARTIST to FieldKey.ALBUM_ARTIST,
        TagField.GENRE to FieldKey.GENRE,
        TagField.YEAR to FieldKey.YEAR,
        TagField.TRACK_NUMBER to FieldKey.TRACK,
        TagField.DISC_NUMBER to FieldKey.DISC_NO,
        TagField.MUSICBRAINZ_ALBUM_ID to FieldKey.MUSICBRAINZ_RELEASEID,
        TagField.COMPILATION to FieldKey.IS_COMPILATION,
        TagField.TRACK_TOTAL to FieldKey.TRACK_TOTAL,
        TagField.DISC_TOTAL to FieldKey.DISC_TOTAL,
        TagField.ORIGINAL_DATE to FieldKey.ORIGINALRELEASEDATE,
        TagField.ALBUM_ARTISTS to FieldKey.ALBUM_ARTISTS,
        TagField.ARTISTS to FieldKey.ARTISTS,
    )

    /** Vorbis comment names of the fields jaudiotagger has no common key for. */
    private val vorbisNames: Map<TagField, String> = mapOf(
        TagField.RELEASE_DATE to "RELEASEDATE",
        TagField.ALBUM_VERSION to "ALBUMVERSION",
        TagField.YEAR_TAG to "YEAR",
        TagField.ALBUM_ARTIST_ALIAS to "ALBUM ARTIST",
    )

    private fun isVorbis(format: AudioFormat) = format == AudioFormat.FLAC || format == AudioFormat.OGG_VORBIS

    /** Whether files of [format] can hold [field]. */
    fun isSupported(format: AudioFormat, field: TagField): Boolean = when {
        field in commonKeys -> format.hasJaudiotaggerExt
        isVorbis(format) -> field in vorbisNames
        format == AudioFormat.M4A -> field == TagField.RELEASE_DATE
        else -> false
    }

    /** Every field with a value in [file]'s tag, keyed by field; a field the format can't hold is absent. */
    fun readAll(file: AudioFile, format: AudioFormat): Map<TagField, String> {
        val tag = file.tag ?: return emptyMap()
        return TagField.entries.mapNotNull { field -> read(tag, format, field)?.let { field to it } }.toMap()
    }

    /** Whether [field] has a value in [file]. */
    fun hasField(file: AudioFile, format: AudioFormat, field: TagField): Boolean =
        file.tag?.let { read(it, format, field) } != null

    /** The first embedded picture and how many there are; null without one. */
    fun readPicture(file: AudioFile, format: AudioFormat): PictureData? {
        val pictures = file.tag?.artworkList.orEmpty().filter { it.binaryData?.isNotEmpty() == true }
        val first = pictures.firstOrNull() ?: return null
        return PictureData(first.binaryData, first.mimeType?.takeIf { it.isNotBlank() }, pictures.size)
    }

    /** Sets [values] and removes [clear] in [file]'s tag (created when the file has none). */
    fun writeFields(file: AudioFile, format: AudioFormat, values: Map<TagField, String>, clear: Set<TagField>) {
        val tag = file.tagOrCreateAndSetDefault
        for (field in clear) remove(tag, format, field)
        for ((field, value) in values) {
            val key = keyFor(format, field)
            val vorbisName = vorbisNames[field]
            when {
                key != null -> tag.setField(key, value)
                isVorbis(format) && vorbisName != null -> vorbisOf(tag)?.let { it.setField(it.createField(vorbisName, value)) }
                else -> throw LibraryDoctorErrors.UnsupportedFieldForFormat(format)
            }
        }
    }

    /** Replaces the embedded pictures with one front cover. */
    fun writeCover(file: AudioFile, format: AudioFormat, bytes: ByteArray, mimeType: String) {
        val tag = file.tagOrCreateAndSetDefault
        tag.deleteArtworkField()
        val artwork = ArtworkFactory.getNew()
        artwork.binaryData = bytes
        artwork.mimeType = mimeType
        artwork.description = ""
        artwork.pictureType = FRONT_COVER
        tag.setField(artwork)
    }

    /** Removes the embedded pictures, leaving the other tags as they are. */
    fun clearArtwork(file: AudioFile, format: AudioFormat) {
        file.tag?.deleteArtworkField()
    }

    private fun keyFor(format: AudioFormat, field: TagField): FieldKey? = when {
        field == TagField.RELEASE_DATE && format == AudioFormat.M4A -> FieldKey.YEAR
        else -> commonKeys[field]
    }

    private fun read(tag: Tag, format: AudioFormat, field: TagField): String? {
        val key = keyFor(format, field)
        val vorbisName = vorbisNames[field]
        val value = runCatching {
            when {
                key != null -> tag.getFirst(key)
                isVorbis(format) && vorbisName != null -> vorbisOf(tag)?.getFirst(vorbisName)
                else -> null
            }
        }.getOrNull()
        return value?.takeIf { it.isNotBlank() }
    }

    private fun remove(tag: Tag, format: AudioFormat, field: TagField) {
        val key = keyFor(format, field)
        val vorbisName = vorbisNames[field]
        when {
            key != null -> tag.deleteField(key)
            isVorbis(format) && vorbisName != null -> vorbisOf(tag)?.deleteField(vorbisName)
        }
    }

    private fun vorbisOf(tag: Tag): VorbisCommentTag? = when (tag) {
        is FlacTag -> tag.vorbisCommentTag
        is VorbisCommentTag -> tag
        else -> null
    }

    /** The picture type ID3 and FLAC give a front cover. */
    private const val FRONT_COVER = 3
}
