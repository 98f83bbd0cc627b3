package app.renlevo.desktop.rockbox

import java.io.File

/**
 * Finds the volumes a Rockbox player may be mounted as: on Linux the folders under
 * `/media/$USER`, `/run/media/$USER` and `/mnt`; on Windows every drive letter but the system
 * drive. `RENLEVO_ROCKBOX_MOUNTS` (a path list, split on the platform's path separator) replaces
 * that search, so a folder laid out like a player can stand in for one.
 */
object RockboxVolumes {

    /** The environment variable that names the mounts to use instead of the platform search. */
    const val MOUNTS_VARIABLE = "RENLEVO_ROCKBOX_MOUNTS"

    fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    /** Every candidate mount, in a stable order; folders that are gone are left to the caller to drop. */
    fun defaultMounts(): List<File> {
        val configured = System.getenv(MOUNTS_VARIABLE)
        if (!configured.isNullOrBlank()) return configuredMounts(configured)
        if (isWindows()) return windowsDrives()
        val user = System.getProperty("user.name").orEmpty()
        return listOf(File("/media", user), File("/run/media", user), File("/mnt"))
            .flatMap { parent -> parent.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name } }
    }

    /** Paths from a `RENLEVO_ROCKBOX_MOUNTS` value; each is a mount's root itself. */
    fun configuredMounts(value: String): List<File> =
        value.split(File.pathSeparatorChar).map { it.trim() }.filter { it.isNotEmpty() }.map { File(it) }

    /**
     * The name a mount is known by and granted under: its folder name, or for a drive root such
     * as `E:\` the drive itself ("E:").
     */
    fun mountName(file: File): String = file.name.ifEmpty { file.path.trimEnd('\\', '/') }

    private fun windowsDrives(): List<File> {
        val system = System.getenv("SystemDrive").orEmpty().trimEnd('\\', '/')
        return File.listRoots().orEmpty()
            .filter { root -> !mountName(root).equals(system, ignoreCase = true) }
            .sortedBy { it.path }
    }
}
