package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.CoverWriter

/**
 * Why a cover write was refused. The [message] is the user-facing refusal text.
 */
sealed class CoverWriteException(message: String) : Exception(message) {
    /** An image file is already in the folder; nothing is overwritten. */
    object AlreadyExistsException : CoverWriteException(
        "An image file is already in this folder, so nothing was written.",
    )

    /** The target is not a cover image file in the album folder. */
    object NotCoverFileException : CoverWriteException(
        "This is not a cover image file in the album folder, so nothing was written.",
    )

    /** The folder holds songs of other albums, so no image is written there. */
    object FolderHoldsOtherSongsException : CoverWriteException(
        "This folder holds songs of other albums, so no image file was written there.",
    )

    /**
     * Each refusal is one shared object, so its stack trace is the one captured when that object
     * was first created.
     */
    companion object {
        /** Translates [CoverWriter]'s refusal reason into the matching write failure. */
        fun fromReason(reason: CoverWriter.CoverWriteReason): CoverWriteException = when (reason) {
            // The when has no else, so a new CoverWriteReason won't compile until it is mapped
            // here.
            CoverWriter.CoverWriteReason.ALREADY_THERE -> AlreadyExistsException
            CoverWriter.CoverWriteReason.NOT_A_COVER_FILE -> NotCoverFileException
            CoverWriter.CoverWriteReason.FOLDER_HOLDS_OTHER_SONGS -> FolderHoldsOtherSongsException
        }
    }
}
