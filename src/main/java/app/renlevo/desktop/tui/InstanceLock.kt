package app.renlevo.desktop.tui

import app.renlevo.desktop.data.DataDirectories
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

/**
 * One RenleVo per account: a lock on a file in the data folder, held until the process ends. The
 * system drops the lock with the process, however it ends, so no stale lock is left behind.
 */
object InstanceLock {

    sealed interface Result {
        /** This process now holds the lock. */
        data object Acquired : Result

        /** Another process on this account holds it. */
        data object AlreadyRunning : Result
    }

    private const val FILE_NAME = "instance.lock"

    /** Set in the environment of a process started by the app's own relaunch. */
    const val RELAUNCH = "RENLEVO_RELAUNCH"

    /** Kept reachable so the channel, and with it the lock, lives as long as the process. */
    private var held: FileLock? = null

    /** Takes the lock, or reports that another process has it. A second call keeps the first lock. */
    @Synchronized
    fun acquire(): Result {
        if (held != null) return Result.Acquired
        val file = DataDirectories.ensureCreated().resolve(FILE_NAME)
        val channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        // A relaunch starts while the old process is still ending: it waits for its lock.
        val deadline = System.currentTimeMillis() + if (System.getenv(RELAUNCH) == "1") 15_000L else 0L
        var lock: FileLock?
        while (true) {
            lock = try {
                channel.tryLock()
            } catch (e: OverlappingFileLockException) {
                // Only this JVM can hold an overlapping lock, and then held would be set.
                null
            }
            if (lock != null || System.currentTimeMillis() >= deadline) break
            Thread.sleep(200)
        }
        if (lock == null) {
            channel.close()
            return Result.AlreadyRunning
        }
        held = lock
        return Result.Acquired
    }
}
