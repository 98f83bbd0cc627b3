package app.renlevo.desktop.service

import app.renlevo.android.model.TrackInfo
import app.renlevo.desktop.tui.InstanceLock
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

/**
 * `--service`: RenleVo on this account without a window. It holds the instance lock, so a later
 * start finds it running, and stays up until the process is told to stop (a signal, Ctrl+C or
 * the service manager).
 */
object ServiceMain {

    fun run() {
        if (InstanceLock.acquire() is InstanceLock.Result.AlreadyRunning) {
            System.err.println("RenleVo is already running on this account.")
            exitProcess(TrackInfo.Status.UNAVAILABLE.code)
        }
        System.err.println("RenleVo: running without a window (pid ${ProcessHandle.current().pid()}); stop it with a signal or Ctrl+C.")
        // Nothing counts this down: the process ends on a signal, and the lock goes with it.
        CountDownLatch(1).await()
    }
}
