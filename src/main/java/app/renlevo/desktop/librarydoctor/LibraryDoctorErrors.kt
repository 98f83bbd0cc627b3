/*
 * Gives each way a Library Doctor tag read or write can be refused or fail its own exception type.
 * The message is the sentence the user sees, and the fields keep the path, field or format it
 * names. LibraryDoctor.apply catches any Exception and copies its message into the review item's
 * error, so these sentences reach the sheet as written. FileNotFound, ReadFailed and
 * AudioOpenFailed extend TagReadFailure, so one catch can take the missing-or-unreadable cases
 * apart from refused writes. Because both classes are sealed, a when over them can be checked for
 * every case.
 */
package app.renlevo.desktop.librarydoctor

/**
 * Why the tag editor refused or failed a read or a write. Messages are user-facing sentences;
 * every failure before the final replace leaves the song file as it was.
 */
sealed class LibraryDoctorErrors(message: String) : Exception(message) {
    /**
     * Extends TagReadFailure, which is declared after this class, not LibraryDoctorErrors
     * directly, so it is caught both as a TagReadFailure and as a LibraryDoctorErrors.
     */
    class FileNotFound(val path: String) : TagReadFailure("The file is not there: $path")

    class UnsupportedFile(val reason: String) :
        LibraryDoctorErrors("Library Doctor can't change $reason files.")

    class UnknownExtension(val extension: String) :
        LibraryDoctorErrors("Library Doctor doesn't know files ending in .$extension.")

    class ReadFailed(val path: String) : TagReadFailure("The file could not be read: $path")

    /**
     * [expected] is shown through its displayName, while [found] goes into the sentence unchanged.
     */
    class FormatMismatch(val expected: AudioFormat, val found: String) :
        LibraryDoctorErrors("The file's name says ${expected.displayName}, but it holds $found, so it was left alone.")

    class NotWritable(val path: String) : LibraryDoctorErrors("The file could not be written: $path")

    class AudioOpenFailed(val path: String) : TagReadFailure("The file's tags could not be read: $path")

    class ReadOnlyField(val field: TagField) :
        LibraryDoctorErrors("${field.displayLabel} is only read, never written.")

    class UnsupportedFieldForFormat(val format: AudioFormat) :
        LibraryDoctorErrors("${format.displayName} files can't hold one of these tags.")

    class ReleaseYearConflict(val path: String) :
        LibraryDoctorErrors("In this file the year and the release date are one tag, so they must be the same: $path")

    class VerificationFailed(val field: TagField) :
        LibraryDoctorErrors("${field.displayLabel} did not read back as written, so the file was left alone.")

    class FieldNotPresent(val field: TagField) :
        LibraryDoctorErrors("${field.displayLabel} can't be removed here.")

    object EmptyCover : LibraryDoctorErrors("The cover is not a JPEG or PNG image.")

    object TagMismatch : LibraryDoctorErrors("The file's tags changed since the check, so it was left alone.")

    class JournalFailed(val reason: String) :
        LibraryDoctorErrors("The change could not be written to the journal, so the file was left alone: $reason")

    class NoAudioData(val path: String) :
        LibraryDoctorErrors("The audio in the file could not be found, so it was left alone: $path")

    /**
     * Both sizes are byte counts printed as they are, for example "from 4096 to 4100 bytes".
     */
    class SizeMismatch(val oldSize: Long, val newSize: Long) :
        LibraryDoctorErrors("The rewritten file would change size from $oldSize to $newSize bytes, so the file was left alone.")

    class FlacChecksumMismatch(val path: String) :
        LibraryDoctorErrors("The FLAC checksum would change, so the file was left alone: $path")

    class AudioChecksumMismatch(val path: String) :
        LibraryDoctorErrors("The audio would change, so the file was left alone: $path")

    /**
     * This class and the other objects here need no values in their message, so each is a single
     * shared instance.
     */
    object UnsupportedCoverType : LibraryDoctorErrors("Only JPEG and PNG covers can be put back.")
}

/** A song file that is missing or can't be read. */
sealed class TagReadFailure(message: String) : LibraryDoctorErrors(message)
