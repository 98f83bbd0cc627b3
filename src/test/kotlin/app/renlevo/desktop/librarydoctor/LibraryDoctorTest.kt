/*
 * Runs the Library Doctor's offline checks end to end against FLAC files in a temporary music
 * folder. It covers finding split albums, mixed embedded covers and folders without a cover image,
 * proposing fixes, hiding results through ignore lists, and writing and undoing fixes through the
 * journal. Each test builds the same library, chooses the folder, then calls runChecks and
 * reviewCheck in that order, joining each returned job before reading state. The last test shows
 * that a non-Linux platform leaves the files and the journal untouched.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.licensing.LicenseState
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class LibraryDoctorTest {
    private val dir: Path = createTempDirectory("doctor")
    private val music: Path = dir.resolve("music")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val picture = DoctorFixtures.png()

    @AfterTest
    fun clean() {
        scope.cancel()
        dir.toFile().deleteRecursively()
    }

    /**
     * Writes the FLAC under the local music folder but gives the track a server-side path under
     * /srv/music. The findings below show the checks still reach the file from the relative part.
     * A picture is embedded only when cover is given.
     */
    private fun song(id: String, albumId: String, relative: String, tags: Map<TagField, String>, cover: ByteArray? = null): Track {
        DoctorFixtures.flac(music.resolve(relative), tags, cover)
        return Track(id = id, title = id, album = tags[TagField.ALBUM], artist = "Band", albumId = albumId, artistId = "ar-1", path = "/srv/music/$relative")
    }

    /**
     * "Split": three songs in one folder, the server lists the third (other year) as a second
     * album, and the folder has no image. "Mixed": one song with a picture and one without, with
     * a cover file. One song's file is not in the folder.
     */
    private fun library(): List<Track> {
        val split = mapOf(TagField.ALBUM to "Split", TagField.ALBUM_ARTIST to "Band")
        val mixed = mapOf(TagField.ALBUM to "Mixed", TagField.ALBUM_ARTIST to "Band")
        // Cover.PNG, with an upper-case extension, still counts as a folder cover, which is why
        // MISSING_COVER names only the Split albums.
        Files.createDirectories(music.resolve("Band/Mixed"))
        Files.write(music.resolve("Band/Mixed/Cover.PNG"), picture)
        return listOf(
            song("s1", "al-1", "Band/Split/01 A.flac", split + (TagField.YEAR to "2001"), picture),
            song("s2", "al-1", "Band/Split/02 B.flac", split + (TagField.YEAR to "2001"), picture),
            song("s3", "al-2", "Band/Split/03 C.flac", split + (TagField.YEAR to "2002")),
            song("m1", "al-3", "Band/Mixed/01 D.flac", mixed, picture),
            song("m2", "al-3", "Band/Mixed/02 E.flac", mixed),
            Track(id = "gone", title = "Gone", albumId = "al-4", path = "/srv/music/Band/Gone/01.flac"),
        )
    }

    @Test
    fun `the checks name split albums, mixed covers and missing cover files, and ignore lists hide them`() = runBlocking {
        val vm = DoctorFixtures.viewModel(scope, dir, library())
        assertTrue(vm.chooseFolder(music))
        vm.runChecks().join()

        val findings = vm.doctor.issueStore.findings().associate { it.check to it.albumIds }
        assertEquals(mapOf(
            LibraryDoctorCheck.SPLIT_ALBUMS to listOf("al-1", "al-2"),
            LibraryDoctorCheck.MIXED_COVERS to listOf("al-3"),
            LibraryDoctorCheck.MISSING_COVER to listOf("al-1", "al-2"),
        ), findings)
        // Three findings, and all six songs checked, including gone, whose file is absent and
        // counted as notFound.
        assertEquals(CheckService.Status(count = 3, checked = 6, notFound = 1, unreadable = 0), vm.doctor.service.status.value)

        // Fixes: the odd song takes the others' year; the song without a picture gets the other's;
        // the folder gets the songs' own picture as cover.png.
        vm.reviewCheck(LibraryDoctorCheck.SPLIT_ALBUMS).join()
        val split = vm.review.value.items.single()
        // Two of the three Split songs carry 2001, so the fix writes only YEAR with the majority
        // value. The group key joins album and album artist.
        assertEquals(mapOf(TagField.YEAR to "2001"), (split.fix as LibraryDoctor.Fix.Tags).write.changes)
        assertEquals("Split · Band", split.groupKey())
        vm.reviewCheck(LibraryDoctorCheck.MIXED_COVERS).join()
        val cover = (vm.review.value.items.single().fix as LibraryDoctor.Fix.Tags).write
        // The fix targets 02 E.flac, the Mixed song without an embedded picture.
        assertEquals(music.resolve("Band/Mixed/02 E.flac"), cover.file)
        vm.reviewCheck(LibraryDoctorCheck.MISSING_COVER).join()
        val folderCover = vm.review.value.items.single()
        assertContentEquals(picture, (folderCover.fix as LibraryDoctor.Fix.CoverFile).bytes)
        // The folder cover is named in lower case beside the songs and holds the picture embedded
        // in the Split songs.
        assertEquals(music.resolve("Band/Split/cover.png").toString(), folderCover.imageFile)

        vm.ignores.ignoreAlbum("al-3", "Mixed", "Band")
        // Ignoring al-3 drops the MIXED_COVERS finding, so the count falls from 3 to 2 while both
        // Split albums stay.
        assertEquals(setOf("al-1", "al-2"), vm.doctor.issueStore.issues.value.keys)
        assertEquals(2, vm.doctor.service.status.value.count)
        vm.ignores.ignoreArtist("ar-1", "Band")
        // Every song made by song() has artistId ar-1, so ignoring that artist hides every issue
        // left.
        assertFalse(IssueStore.hasIssues(vm.doctor.issueStore.issues.value))
        vm.ignores.unignoreArtist("ar-1")
        vm.ignores.unignoreAlbum("al-3")
        assertTrue(vm.doctor.issueStore.hasIssue("al-3"))
        // The lists are kept: a new view model reads them back.
        vm.exclude("al-3")
        // The new view model gets an empty library, so isIgnored can only be true from the list
        // that exclude saved under dir.
        assertTrue(DoctorFixtures.viewModel(scope, dir, emptyList()).ignores.state.value.isIgnored("al-3"))
    }

    @Test
    fun `fixes are written through the journal on Linux and undone from it`() = runBlocking {
        val vm = DoctorFixtures.viewModel(scope, dir, library())
        vm.chooseFolder(music)
        vm.runChecks().join()
        vm.reviewCheck(LibraryDoctorCheck.SPLIT_ALBUMS).join()
        vm.writeSelected().join()
        val odd = music.resolve("Band/Split/03 C.flac")
        // Only the split fix was reviewed, so it is the single item, now marked written, and s3's
        // file carries 2001.
        assertTrue(vm.review.value.items.single().isWritten)
        assertEquals("2001", TagEditor.readTags(odd)[TagField.YEAR])
        vm.reviewCheck(LibraryDoctorCheck.MISSING_COVER).join()
        vm.writeSelected().join()
        assertTrue(Files.exists(music.resolve("Band/Split/cover.png")))

        val runs = vm.history.value
        // Each writeSelected makes one history run, so the two writes give two runs, each undone
        // by its correctionID.
        assertEquals(2, runs.size)
        runs.forEach { vm.undo(it.correctionID).join() }
        // Undo brings back s3's own year and deletes the cover.png the second write created.
        assertEquals("2002", TagEditor.readTags(odd)[TagField.YEAR])
        assertFalse(Files.exists(music.resolve("Band/Split/cover.png")))
        assertTrue(vm.history.value.all { it.undone })
    }

    @Test
    fun `off Linux the fixes stay locked and nothing is written`() = runBlocking {
        val vm = DoctorFixtures.viewModel(scope, dir, library(), platform = "Windows 11")
        vm.chooseFolder(music)
        vm.runChecks().join()
        vm.reviewCheck(LibraryDoctorCheck.SPLIT_ALBUMS).join()
        val before = Files.readAllBytes(music.resolve("Band/Split/03 C.flac"))
        vm.writeSelected().join()
        // writeSelected sets the LOCKED message instead of writing. The unchanged bytes and the
        // absent dir/journal.json show nothing was written or journaled.
        assertEquals(LibraryDoctorViewModel.LOCKED, vm.review.value.message)
        assertContentEquals(before, Files.readAllBytes(music.resolve("Band/Split/03 C.flac")))
        assertFalse(Files.exists(dir.resolve("journal.json")))

        // A null platform is refused just like the named non-Linux ones, by both the licence check
        // and the gate.
        for (platform in listOf("Windows 10", "Mac OS X", "FreeBSD", null)) {
            assertFalse(LicenseState.isLicensedPlatform(platform))
            assertFalse(LibraryDoctorGate.allowsLibraryDoctor(platform = platform))
        }
        assertTrue(LibraryDoctorGate.allowsLibraryDoctor(platform = "Linux"))
    }
}
