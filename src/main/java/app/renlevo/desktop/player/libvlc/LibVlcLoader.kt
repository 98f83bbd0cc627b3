package app.renlevo.desktop.player.libvlc

import app.renlevo.desktop.player.EngineUnavailableException
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import java.io.File

/** Finds and binds libVLC: a copy shipped with the app when there is one, else the system's. */
object LibVlcLoader {
    private const val LIBRARY = "vlc"

    /** Where distributions put libvlc.so.5 (Debian and Ubuntu multiarch, Fedora, Arch). */
    private val systemDirectories = listOf(
        "/usr/lib/x86_64-linux-gnu",
        "/usr/lib/aarch64-linux-gnu",
        "/usr/lib64",
        "/usr/lib",
        "/usr/local/lib",
        "/Applications/VLC.app/Contents/MacOS/lib",
    )

    /**
     * Loads libVLC. Throws [EngineUnavailableException] when no libVLC can be found or bound.
     */
    fun load(): LibVlc {
        val bundled = bundledDirectory()
        if (bundled != null) {
            NativeLibrary.addSearchPath(LIBRARY, bundled.absolutePath)
        } else {
            systemDirectories.filter { File(it).isDirectory }.forEach { NativeLibrary.addSearchPath(LIBRARY, it) }
        }
        return try {
            Native.load(LIBRARY, LibVlc::class.java)
        } catch (e: Throwable) {
            throw EngineUnavailableException("libVLC was not found on this computer.", e)
        }
    }

    /**
     * A libVLC shipped with the app (Windows builds carry `vlc/libvlc.dll` and `vlc/plugins`
     * beside the app's resources), or null to use the system's.
     */
    fun bundledDirectory(): File? {
        if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) return null
        val roots = listOfNotNull(
            System.getProperty("compose.application.resources.dir"),
            System.getProperty("user.dir"),
        )
        return roots.map { File(it, "vlc") }.firstOrNull { File(it, "libvlc.dll").isFile }
    }
}
