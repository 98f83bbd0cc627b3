package app.renlevo.desktop.librarydoctor

/**
 * Either a recognised audio container or the kind of file that cannot be written.
 */
sealed class FormatSniffResult {
    /**
     * Sealed, so a `when` over the result must handle both cases.
     */
    data class RecognizedFormat(val format: AudioFormat) : FormatSniffResult()
    data class UnrecognizedFormat(val reason: String) : FormatSniffResult()
}
