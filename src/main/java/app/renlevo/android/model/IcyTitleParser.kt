package app.renlevo.android.model

object IcyTitleParser {
  private val STREAM_TITLE_PATTERN = Regex("StreamTitle='(.*?)';", RegexOption.DOT_MATCHES_ALL)

  /**
   * The separators are tried in list order. For "A - B – C" the hyphen wins: the artist is "A" and
   * the track is "B – C".
   */
  private val SEPARATORS = listOf(" - ", " – ", " — ")

  fun parse(raw: String): IcyTitle? {
    // Drop replacement characters and unpaired surrogates, then split into artist and track
    // at the first separator that leaves both sides non-empty.
    val cleaned = stripInvalidSurrogates(raw).trim()
    // Blank input, or input made only of dropped characters, gives null.
    if (cleaned.isEmpty()) return null
    for (sep in SEPARATORS) {
      val idx = cleaned.indexOf(sep)
      // Only the first occurrence of each separator is tried. A value of 0 would leave an empty
      // artist.
      if (idx > 0) {
        val artist = cleaned.substring(0, idx).trim()
        val track = cleaned.substring(idx + sep.length).trim()
        if (artist.isNotEmpty() && track.isNotEmpty()) return IcyTitle(artist, track)
      }
    }
    // With no usable split, the whole cleaned text is the track.
    return IcyTitle(artist = null, track = cleaned)
  }

  private fun stripInvalidSurrogates(text: String): String {
    val out = StringBuilder(text.length)
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        c == '\uFFFD' -> Unit
        Character.isHighSurrogate(c) -> {
          val next = text.getOrNull(i + 1)
          if (next != null && Character.isLowSurrogate(next)) {
            out.append(c).append(next)
            // Skips the low surrogate that was just appended.
            i += 1
          }
          // else: orphan high surrogate, drop.
        }
        Character.isLowSurrogate(c) -> Unit // orphan low surrogate, drop.
        else -> out.append(c)
      }
      i += 1
    }
    return out.toString()
  }
}
