/*
 * Tests how tag writes protect the audio. The change is journaled before any edit, the tags are
 * written to a temporary copy beside the file, and the copy's audio hash must match the original's
 * before the copy replaces it. restoreEntries then undoes from the journal.
 * TagEditor.afterWriteHook lets a test inspect or damage the copy between the edit and the check,
 * so clean resets it to null. The last test checks that the audio hash ignores ID3 tags, changes
 * with any frame byte, and that a mismatched extension is refused.
 */
package app.renlevo.desktop.librarydoctor

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SafeWriteTest {
    private val dir: Path = createTempDirectory("doctor-write")
    private val journal = TagWriteJournal(dir.resolve("state/journal.json"))

    @AfterTest
    fun clean() {
        TagEditor.afterWriteHook = null
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `a tag write journals first, edits a copy, keeps the audio and swaps, and undo puts the old values back`() {
        val song = DoctorFixtures.flac(dir.resolve("music/A/01 One.flac"), mapOf(TagField.ALBUM to "Old", TagField.YEAR to "1999"))
        val before = Files.readAllBytes(song)
        // The hash covers the audio data alone and is taken before the write, so it can be
        // compared after the tags change.
        val audio = AudioContentHasher.computeHash(song, AudioFormat.FLAC)
        var sawCopy = false
        TagEditor.afterWriteHook = { temp ->
            // The journal holds the change and the original is untouched while the copy is edited.
            assertEquals(listOf(song.toString()), journal.entries().map { it.filePath })
            assertContentEquals(before, Files.readAllBytes(song))
            assertEquals(song.parent, temp.parent)
            sawCopy = true
        }
        // RELEASE_DATE is passed in the third set although the song has no such tag, and oldValues
        // below records only ALBUM.
        TagEditor.writeTags(song, mapOf(TagField.ALBUM to "New"), setOf(TagField.RELEASE_DATE), "fix-1", journal)
        TagEditor.afterWriteHook = null

        assertTrue(sawCopy)
        assertEquals("New", TagEditor.readTags(song)[TagField.ALBUM])
        // The file's bytes changed, but its audio hash did not.
        assertContentEquals(audio, AudioContentHasher.computeHash(song, AudioFormat.FLAC))
        val entry = journal.entries().single()
        assertEquals(mapOf(TagField.ALBUM to "Old"), entry.oldValues)
        assertEquals("fix-1", entry.correctionID)
        // Only the song is left in its folder, so no temporary copy remains.
        assertEquals(listOf("01 One.flac"), song.parent.listDirectoryEntries().map { it.name })

        // Restoring as undo-1 within the music folder puts Old back and appends a journal entry
        // whose restoreOf is undo-1.
        val undone = PairedWindowKt.restoreEntries(journal.entries(), "undo-1", dir.resolve("music"), journal)
        assertEquals(RestoreOutcome.Restored, undone.single().outcome)
        assertEquals("Old", TagEditor.readTags(song)[TagField.ALBUM])
        assertEquals("undo-1", journal.entries().last().restoreOf)
        // The undo is refused once the file no longer holds what was written, and outside the folder.
        assertEquals(RestoreOutcome.Conflict, PairedWindowKt.restoreEntries(journal.entries().take(1), "undo-2", dir.resolve("music"), journal).single().outcome)
        assertEquals(RestoreOutcome.Skipped, PairedWindowKt.restoreEntries(journal.entries().take(1), "undo-3", dir.resolve("elsewhere"), journal).single().outcome)
        // A new track number keeps the album's track total.
        val counted = DoctorFixtures.flac(dir.resolve("music/A/02 Two.flac"), mapOf(TagField.TRACK_NUMBER to "2", TagField.TRACK_TOTAL to "12"))
        TagEditor.writeTags(counted, mapOf(TagField.TRACK_NUMBER to "3"), emptySet(), "fix-4", journal)
        assertEquals("12", TagEditor.readTags(counted)[TagField.TRACK_TOTAL])
    }

    @Test
    fun `a copy whose audio changed is thrown away and the original stays as it was`() {
        val song = DoctorFixtures.wav(dir.resolve("music/B/01 Two.wav"), mapOf(TagField.TITLE to "Two"))
        val before = Files.readAllBytes(song)
        TagEditor.afterWriteHook = { temp ->
            val bytes = Files.readAllBytes(temp)
            val sample = String(bytes, Charsets.ISO_8859_1).indexOf("data") + 100
            bytes[sample] = (bytes[sample] + 1).toByte()
            Files.write(temp, bytes)
        }
        // The hook damaged the copy after its tags were written, so the hash check throws before
        // any swap.
        assertFailsWith<LibraryDoctorErrors.AudioChecksumMismatch> {
            TagEditor.writeTags(song, mapOf(TagField.TITLE to "Zwei"), emptySet(), "fix-2", journal)
        }
        assertContentEquals(before, Files.readAllBytes(song))
        // No temporary copy is left behind after the failure.
        assertEquals(listOf("01 Two.wav"), song.parent.listDirectoryEntries().map { it.name })
        // The journal still says what was tried, so nothing happens to a file unrecorded.
        assertEquals("fix-2", journal.entries().single().correctionID)
    }

    @Test
    fun `the audio hash skips the tags and sees every audio byte`() {
        // 2000 bytes of frame data, starting with the MP3 frame sync bytes 0xFF 0xFB.
        val frames = ByteArray(2000) { (it % 251).toByte() }.also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte() }
        // Builds an ID3v2.3 header and one TIT2 frame in ISO-8859-1. The frame size is the text
        // length plus its encoding byte. The tag size fits in the last size byte only while the
        // body is under 128 bytes; for Another title the body is 24.
        fun id3v2(text: String): ByteArray {
            val body = ("TIT2" + "\u0000\u0000\u0000" + (text.length + 1).toChar() + "\u0000\u0000\u0000" + text).toByteArray(Charsets.ISO_8859_1)
            return "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, body.size.toByte()) + body
        }
        // A 128-byte ID3v1 trailer: TAG followed by 125 filler bytes.
        val id3v1 = "TAG".toByteArray() + ByteArray(125) { 'x'.code.toByte() }
        val plain = AudioContentHasher.computeHash(frames, AudioFormat.MP3)
        assertNotNull(plain)
        assertContentEquals(plain, AudioContentHasher.computeHash(id3v2("One") + frames, AudioFormat.MP3))
        assertContentEquals(plain, AudioContentHasher.computeHash(id3v2("Another title") + frames + id3v1, AudioFormat.MP3))
        val changed = frames.copyOf().also { it[1500] = (it[1500] + 1).toByte() }
        // A single byte changed at offset 1500, well inside the frames, must change the hash.
        assertFalse(plain.contentEquals(AudioContentHasher.computeHash(id3v2("One") + changed, AudioFormat.MP3)))

        // A WAV file renamed to .flac is refused rather than written as the wrong format.
        val renamed = DoctorFixtures.wav(dir.resolve("music/C/song.wav"))
        val flacName = Files.move(renamed, renamed.resolveSibling("song.flac"))
        assertFailsWith<LibraryDoctorErrors.FormatMismatch> { TagEditor.readTags(flacName) }
    }
}
