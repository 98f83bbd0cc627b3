package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.data.DataDirectories
import java.nio.file.Path

/**
 * Where the Library Doctor keeps its files on this machine.
 */
object LibraryDoctorPaths {

    /** The journal of metadata pushes. */
    val metadataPushJournalPath: Path
        get() = DataDirectories.dataDir().resolve("MetadataPushJournal")

    /** The Library Doctor's own folder. */
    val libraryDoctorDirectory: Path
        get() = DataDirectories.dataDir().resolve("LibraryDoctor")
}
