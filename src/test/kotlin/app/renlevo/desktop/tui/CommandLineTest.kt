/*
 * Runs RenleVo's main in child JVMs, each with a temporary data folder and no display variables,
 * and checks what each run prints and the exit code it returns. A probe child that holds the
 * instance lock stands in for a running RenleVo, so requests made while it is alive get the
 * already-running answer, exit code 5. The file also checks how ItemOpener sorts an argument into
 * a stream URL, a local file or a server id.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.ItemOpener
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Command-line starts in child JVMs of their own, on a data folder of their own: what each prints
 * and the exit code it ends with, alone and while another RenleVo holds the instance lock.
 */
class CommandLineTest {

    /**
     * Shared by every child this test starts, so a setting saved by one run is read back by the
     * next.
     */
    private val dataDir = Files.createTempDirectory("renlevo-cli")

    private class Run(val exit: Int, val out: String, val err: String)

    /**
     * Uses the running JVM and its classpath. Removing the X11 and Wayland variables makes each
     * child start as if no display were present.
     */
    private fun java(mainClass: String, vararg args: String): ProcessBuilder {
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val builder = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), mainClass) + args)
        builder.environment().apply {
            put("RENLEVO_DATA_DIR", dataDir.toString())
            remove("DISPLAY")
            remove("WAYLAND_DISPLAY")
        }
        return builder
    }

    private fun renlevo(vararg args: String): Run {
        // Input is piped and closed at once, so a child that reads standard input sees its end
        // straight away instead of waiting.
        val process = java("app.renlevo.desktop.MainKt", *args).redirectInput(ProcessBuilder.Redirect.PIPE).start()
        process.outputStream.close()
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        process.waitFor(60, TimeUnit.SECONDS)
        return Run(process.exitValue(), out.trim(), err.trim())
    }

    @Test
    fun `queries and config changes answer with their exit codes`() {
        // Nothing is saved yet on the fresh data folder, so the query reports the automatic scale.
        // These steps must stay in this order, since the last query reads what the save wrote.
        assertEquals("UI scale: automatic", renlevo("--ui-scale").out)
        val saved = renlevo("--ui-scale=125")
        assertEquals(0, saved.exit)
        assertEquals("UI scale: 125 %. It applies from the next start.", saved.out)
        assertEquals("UI scale: 125 %", renlevo("--ui-scale").out)
        // An unknown option is a usage error, exit code 2.
        assertEquals(2, renlevo("--bogus").exit)
    }

    @Test
    fun `while another RenleVo runs, a request gets the already-running answer`() {
        // The probe started with "hold" keeps the lock until its standard input closes.
        val holder = java(InstanceLockProbe::class.java.name, "hold").start()
        try {
            // Waiting for "Acquired" makes sure the lock is held before any request is sent.
            assertEquals("Acquired", holder.inputStream.bufferedReader().readLine())
            val open = renlevo("--tui", "al-1")
            assertEquals(5, open.exit)
            assertTrue(open.out.startsWith("RenleVo is already running on this account and can't be handed al-1 from here"), open.out)
            // A config change is refused with the same exit code 5 as an item to open.
            assertEquals(5, renlevo("--ui-scale=100").exit)
            // No display: the notice, then the terminal client, which finds RenleVo running.
            val plain = renlevo()
            assertEquals(5, plain.exit)
            assertEquals(
                listOf("RenleVo: no display found, starting the terminal client. --help for options.", "RenleVo is already running on this account."),
                plain.err.lines().filter { it.startsWith("RenleVo") },
            )
        } finally {
            // Closing the probe's input ends its blocking read, so it exits and releases the lock
            // for later tests.
            holder.outputStream.close()
            holder.waitFor(30, TimeUnit.SECONDS)
        }
    }

    @Test
    fun `an item to open is a stream URL, a local file, or a server id`() {
        val file = File.createTempFile("Song", ".wav").apply { deleteOnExit() }
        // http(s) and rtsp URLs count as streams. A file URI and a bare server id such as "al-1"
        // do not.
        assertTrue(ItemOpener.isStreamUrl("https://radio.example/live.mp3"))
        assertTrue(ItemOpener.isStreamUrl("rtsp://radio.example/live"))
        assertFalse(ItemOpener.isStreamUrl(file.toURI().toString()))
        assertFalse(ItemOpener.isStreamUrl("al-1"))
        // A plain path and a file URI both resolve to the same absolute file. A bare id resolves
        // to nothing.
        assertEquals(file.absoluteFile, ItemOpener.localFile(file.path))
        assertEquals(file.absoluteFile, ItemOpener.localFile(file.toPath().toUri().toString()))
        assertNull(ItemOpener.localFile("al-1"))
        val track = ItemOpener.localTrack(file)
        // The title is the file name without its extension, the suffix is the extension, and the
        // id is a file URI.
        assertEquals(file.nameWithoutExtension to "wav", track.title to track.suffix)
        assertTrue(track.id.startsWith("file:///"))
    }
}
