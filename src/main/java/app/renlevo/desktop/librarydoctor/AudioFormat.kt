/*
 * Maps file extensions to candidate audio formats and gives each format a display name and, where
 * one exists, the extension string handed to jaudiotagger. formatsFor lowercases the extension and
 * returns an empty list for unknown extensions. It returns several candidates when one extension
 * can hold different codecs, so callers must choose among them. codecNameFor covers extensions
 * that have no enum entry and returns a codec label instead.
 */
package app.renlevo.desktop.librarydoctor

/** Audio family.  `jaudiotaggerExt` non-null marks a format with a
 *  jaudiotagger extension.  SHN / TAK expose a human CODEC name
 *  rather than a format. */
enum class AudioFormat(val displayName: String, val jaudiotaggerExt: String?) {
    FLAC("FLAC", "flac"),
    MP3("MP3", "mp3"),
    M4A("MP4/M4A", "m4a"),
    OGG_VORBIS("Ogg Vorbis", "ogg"),
    /**
     * Opus has no jaudiotagger extension, so its hasJaudiotaggerExt is false even though an "ogg"
     * file may turn out to be Opus.
     */
    OPUS("Opus", null),
    SPEEX("Speex", null),
    WAV("WAV", "wav"),
    AIFF("AIFF", "aiff"),
    APE("Monkey's Audio", null),
    WAVPACK("WavPack", null),
    MUSEPACK("Musepack", null),
    TRUE_AUDIO("TrueAudio", null),
    WMA("WMA", "wma"),
    OGG_FLAC("Ogg FLAC", null),
    DSF("DSF", "dsf"),
    DSDIFF("DSDIFF", null),
    MATROSKA("Matroska", null),
    /** Raw AAC ADTS (.aac). */
    ADTS("ADTS AAC", null);

    /** Whether the format has a jaudiotagger extension. */
    val hasJaudiotaggerExt: Boolean get() = jaudiotaggerExt != null

    companion object {
        /**
         * The list keeps the order written here. For example, "OGA" lowercases to "oga" and yields
         * four Ogg candidates with Vorbis first, and "aac" yields M4A before ADTS.
         */
        fun formatsFor(extension: String): List<AudioFormat> = when (extension.lowercase()) {
            "mp3" -> listOf(MP3)
            "flac" -> listOf(FLAC)
            "m4a", "mp4", "alac", "m4b" -> listOf(M4A)
            "ogg", "oga" -> listOf(OGG_VORBIS, OPUS, SPEEX, OGG_FLAC)
            "wav" -> listOf(WAV)
            "aif", "aiff", "aifc" -> listOf(AIFF)
            "opus" -> listOf(OPUS)
            "spx" -> listOf(SPEEX)
            "ape" -> listOf(APE)
            "wv", "wvp" -> listOf(WAVPACK)
            "mpc", "mp+", "mpp" -> listOf(MUSEPACK)
            "tta" -> listOf(TRUE_AUDIO)
            "wma", "asf" -> listOf(WMA)
            "dsf" -> listOf(DSF)
            "dff" -> listOf(DSDIFF)
            "mka" -> listOf(MATROSKA)
            "aac" -> listOf(M4A, ADTS)
            else -> emptyList()
        }

        /**
         * Returns null for every extension except "shn" and "tak".
         */
        fun codecNameFor(extension: String): String? = when (extension.lowercase()) {
            "shn" -> "Shorten"
            "tak" -> "TAK"
            else -> null
        }
    }
}
