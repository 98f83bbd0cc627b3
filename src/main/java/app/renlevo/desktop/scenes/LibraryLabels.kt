package app.renlevo.desktop.scenes

import app.renlevo.android.model.LyricsSecondaryLine

/** The names and explanations of the lyrics settings' choices. */
internal object LibraryLabels {
    fun label(line: LyricsSecondaryLine): String =
        when (line) {
            LyricsSecondaryLine.OFF -> "Off"
            LyricsSecondaryLine.ROMANIZATION -> "Pronunciation"
        }

    /** One sentence on what [line] shows. */
    fun hint(line: LyricsSecondaryLine): String =
        when (line) {
            LyricsSecondaryLine.OFF -> "Lyrics show as they are written, one line each."
            LyricsSecondaryLine.ROMANIZATION ->
                "Lines in Japanese kana, Korean, Cyrillic or Greek get a second line in Latin letters, worked out on this device."
        }
}
