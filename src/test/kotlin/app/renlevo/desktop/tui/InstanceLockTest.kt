package app.renlevo.desktop.tui

import java.io.BufferedReader
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * A file lock belongs to the whole JVM: a second channel in the same process gets an
 * OverlappingFileLockException, never the refusal another process sees. So each start here is a
 * child JVM of its own, on a data folder of its own.
 */
class InstanceLockTest {

    private val dataDir = Files.createTempDirectory("renlevo-lock")

    private fun start(hold: Boolean): Pair<Process, BufferedReader> {
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val args = listOf(java, "-cp", System.getProperty("java.class.path"), InstanceLockProbe::class.java.name)
        val builder = ProcessBuilder(if (hold) args + "hold" else args).redirectError(ProcessBuilder.Redirect.INHERIT)
        builder.environment()["RENLEVO_DATA_DIR"] = dataDir.toString()
        val process = builder.start()
        return process to process.inputStream.bufferedReader()
    }

    private fun once(): String {
        val (process, output) = start(hold = false)
        return output.readLine().also { process.waitFor(30, TimeUnit.SECONDS) }
    }

    @Test
    fun `the lock is held for the life of the process and refused to others`() {
        val (holder, output) = start(hold = true)
        assertEquals("Acquired", output.readLine())
        assertEquals("AlreadyRunning", once())
        holder.outputStream.close()
        holder.waitFor(30, TimeUnit.SECONDS)
        assertEquals("Acquired", once())
    }
}

/** A start that takes the lock, prints the result, and with "hold" keeps it until its input ends. */
object InstanceLockProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        println(InstanceLock.acquire()::class.simpleName)
        System.out.flush()
        if (args.firstOrNull() == "hold") System.`in`.readBytes()
    }
}
