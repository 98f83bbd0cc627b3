/*
 * Checks the Library Doctor rules that sit outside the view model: following its UI state to show
 * and leave its page, forgetting the music folder, and journaling a cover write. Each test gets
 * its own temporary directory and a supervised scope on the default dispatcher. The clean method
 * cancels the scope before deleting the directory, so background work stops before its files
 * disappear.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.scenes.followLibraryDoctor
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The rules the Library Doctor's screens add on top of the view model. */
class LibraryDoctorScreensTest {
    private val dir: Path = createTempDirectory("doctor-screens")
    private val music: Path = dir.resolve("music")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun clean() {
        scope.cancel()
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `opening it from an album page shows its page and hiding it leaves the page`() = runBlocking {
        val vm = DoctorFixtures.viewModel(scope, dir, emptyList())
        // Unlimited capacity means trySend from the show and leave callbacks never drops an event.
        // The two receives then take the events in order, each waiting at most two seconds.
        val seen = Channel<String>(Channel.UNLIMITED)
        followLibraryDoctor(scope, vm.ui, { seen.trySend("show") }) { seen.trySend("leave") }
        vm.openCheck("al-1", LibraryDoctorCheck.MISSING_COVER)
        assertEquals("show", withTimeout(2_000) { seen.receive() })
        LibraryDoctor.hideLibraryDoctor(vm)
        assertEquals("leave", withTimeout(2_000) { seen.receive() })
    }

    @Test
    fun `forgetting the music folder forgets the findings and the fixes planned in it`() = runBlocking {
        DoctorFixtures.flac(music.resolve("Band/Plain/01 A.flac"), mapOf(TagField.ALBUM to "Plain"), DoctorFixtures.png())
        val vm = DoctorFixtures.viewModel(scope, dir, listOf(Track(id = "s1", title = "A", album = "Plain", albumId = "al-1", path = "Band/Plain/01 A.flac")))
        vm.chooseFolder(music)
        vm.runChecks().join()
        vm.reviewCheck(LibraryDoctorCheck.MISSING_COVER).join()
        assertEquals(1, vm.review.value.items.size)
        // The Forget button of the folder row calls the repository itself.
        vm.repository.removeFolder()
        // Forgetting must clear all three: the finding rows, the review items built by
        // reviewCheck, and the write gate's selection.
        assertTrue(vm.rows().isEmpty() && vm.review.value.items.isEmpty() && vm.writeGate.selected.value.isEmpty())
    }

    @Test
    fun `a song's old picture is backed up before the journal's folder exists`() {
        val song = DoctorFixtures.flac(music.resolve("a.flac"), mapOf(TagField.TITLE to "A"), DoctorFixtures.png(seed = 1))
        // The journal's parent folder new does not exist yet, and one entry afterwards shows the
        // cover write was journaled even so.
        val journal = TagWriteJournal(dir.resolve("new/journal.json"))
        TagEditor.writeCoverArt(song, DoctorFixtures.png(seed = 2), "image/png", "c1", journal)
        assertEquals(1, journal.entries().size)
    }
}
