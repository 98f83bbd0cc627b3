/*
 * Turns Library Doctor progress and summary data into the sentences shown to the user.
 * progressText maps an optional DoctorState to one status line. Each summary method builds a list
 * that starts with fixed count lines, then appends optional notes depending on the counts and the
 * stop flag.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.DoctorState
import app.renlevo.android.api.librarydoctor.LibraryDoctorSummary
import app.renlevo.android.api.librarydoctor.ScanState

/**
 * User-visible wording of the Library Doctor.
 */
internal object LibraryDoctorText {

    /**
     * A null report gives the generic text. The when has no else branch, so a new Stage value
     * needs its own branch here before this compiles.
     */
    fun progressText(report: DoctorState?): String {
        if (report == null) return "Checking…"
        return when (report.stage) {
            DoctorState.Stage.READING_SONGS -> "Reading songs: ${report.done}"
            DoctorState.Stage.CHECKING_SONGS -> "Checking songs: ${report.done} of ${report.total}"
            DoctorState.Stage.ASKING_SERVER -> "Asking your server: ${report.done} of ${report.total}"
            DoctorState.Stage.ASKING_LRCLIB -> "Asking lrclib.net: ${report.done} of ${report.total}"
        }
    }

    /** Lines summarising a lyrics check. */
    fun checkSummaryLines(summary: LibraryDoctorSummary): List<String> {
        val lines = mutableListOf(
            "Songs checked: ${summary.checked}. With lyrics already: ${summary.withLyrics}. " +
                "Files not found in your music folder: ${summary.notFound}."
        )
        // Server and stop notes are added only when they apply. For example, foundByServer 0 with
        // stopped false leaves only the first line.
        if (summary.foundByServer > 0) {
            lines.add(
                "Found by your server when asked, usually its lyrics plugin, which wrote " +
                    "the file itself: ${summary.foundByServer}."
            )
        }
        if (summary.stopped) {
            lines.add(
                "Stopped before the end: ${summary.remaining} songs were not looked up " +
                    "on lrclib.net."
            )
        }
        return lines
    }

    /** Lines summarising a run that asks the server again for line-by-line lyrics. */
    fun repairSummaryLines(state: ScanState): List<String> {
        // The ScanState counters carry repair meanings here: passed counts songs asked again,
        // failed those now word-by-word, and skipped those still line by line.
        val lines = mutableListOf(
            "Songs with line-by-line lyrics asked again: ${state.passed}. " +
                "Word-by-word now: ${state.failed}. Still line by line: ${state.skipped}.",
            "Word-by-word already: ${state.errors}. " +
                "Without lyrics (Find Missing Lyrics is for these): ${state.pending}. " +
                "Files not found in your music folder: ${state.retries}."
        )
        if (state.warnings > 0) {
            lines.add("Your server did not answer for ${state.warnings} songs.")
        }
        // Example: passed 12 with failed 0 adds the plugin hint, because songs were asked again
        // but none came back word-by-word.
        if (state.passed > 0 && state.failed == 0) {
            lines.add(
                "Nothing changed. Your server needs a lyrics plugin that saves " +
                    "word-by-word lyrics, placed before .lrc in its LyricsPriority."
            )
        }
        if (state.enabled) {
            lines.add("Stopped before the end: ${state.progress} songs were not asked.")
        }
        return lines
    }
}
