package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.data.AppDataPaths
import java.nio.file.Path

/**
 * Where the Library Doctor keeps its files on this machine.
 */
object LibraryDoctorPaths {

    /** The journal of metadata pushes. */
    val metadataPushJournalPath: Path
        get() = AppDataPaths.stateDirectory().resolve("MetadataPushJournal")

    /** The Library Doctor's own folder. */
    val libraryDoctorDirectory: Path
        get() = AppDataPaths.dataDirectory().resolve("LibraryDoctor")
}
