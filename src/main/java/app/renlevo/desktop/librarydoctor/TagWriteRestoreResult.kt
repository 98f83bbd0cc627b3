package app.renlevo.desktop.librarydoctor

/** One entry's conflict-gated restore result. */
data class TagWriteRestoreResult(
    val filePath: String,
    val correctionID: String,
    val outcome: RestoreOutcome,
)
