package app.renlevo.desktop.rockbox

import java.io.File
import java.util.zip.ZipInputStream

// Installer for the Rockbox theme bundled on the classpath as
// RockboxTheme.zip. Every `dotrockbox/...` entry is extracted into the
// device's `.rockbox` folder at the same relative path, so the whole
// skin lands in one `installTheme` call.

object RockboxThemeInstaller {

	// Whether this build ships the theme archive at all. Checked against
	// the same classpath entry `installTheme` reads, so it works before
	// any player is connected.
	fun hasBundledTheme(): Boolean =
		RockboxThemeInstaller::class.java.getResource("/RockboxTheme.zip") != null

	// What, if anything, to tell a user about theme support given the
	// current device selection:
	//  * the build ships no theme at all -> the "not bundled" line
	//  * nothing selected yet -> null (no note, let the user pick first)
	//  * a player with a known resolution other than 320x240 -> a
	//    "coming soon" line that names the player and says everything
	//    else still works
	//  * otherwise -> null
	fun describeThemeSupport(tile: TileText?): String? {
		if (!hasBundledTheme()) {
			return "Theme resources are not bundled in this build."
		}
		if (tile == null) {
			return null
		}

		// A width of 0 counts as an unknown resolution and gets no note, and a 320x240 player also
		// gets none because the bundled skin fits it.
		val noun = if (tile.screenWidth > 0 && (tile.screenWidth != 320 || tile.screenHeight != 240)) {
			"The RenleVo theme for ${tile.displayName} (${tile.modelName}) is coming soon. Your player is " +
				"fully detected and everything else works, the matching skin is on the way."
		}
		else {
			null
		}

		return noun
	}

	// Extracts every `dotrockbox/`-prefixed entry from the bundled theme
	// ZIP: the prefix is stripped off the entry path and the result is
	// resolved against `library.rockboxDir`. Directory entries are
	// created, file entries are overwritten.
	// Reports progress as completion ratio plus the current file's name,
	// then a final (1.0, "") once done.
	// Returns true only if every file was written; returns false if the
	// bundle is missing or holds no theme files.
	fun installTheme(
		library: MusicLibrary,
		onProgress: (completionRatio: Float, currentFileName: String) -> Unit,
	): Boolean
	{
		val prefix = "dotrockbox/"

		// Count the theme files first so the progress ratio has a
		// denominator; `ZipInputStream` only reports one entry at a time.
		val total = RockboxThemeInstaller::class.java.getResourceAsStream("/RockboxTheme.zip")
			?.use { input ->
				var count = 0
				ZipInputStream(input).use { zip ->
					while (true) {
						val entry = zip.nextEntry ?: break
						// Only file entries are counted, matching `done`, which only advances for
						// files, so the last file reports a ratio of exactly 1.0.
						if (!entry.isDirectory && entry.name.startsWith(prefix)) {
							count++
						}
					}
				}
				count
			}
			?: return false

		// An empty bundle returns false without ever calling `onProgress`.
		if (total == 0) {
			return false
		}

		// ZipInputStream cannot rewind, so the archive is opened a second time for the write pass
		// after the counting pass has consumed the first stream.
		val input = RockboxThemeInstaller::class.java.getResourceAsStream("/RockboxTheme.zip")
			?: return false

		var allOk = true
		var done = 0

		input.use { raw ->
			ZipInputStream(raw).use { zip ->
				while (true) {
					val entry = zip.nextEntry ?: break
					if (entry.name.startsWith(prefix)) {
						val relative = entry.name.removePrefix(prefix)
						// The bare `dotrockbox/` entry strips to an empty path and is skipped.
						if (relative.isNotEmpty()) {
							val target = File(library.rockboxDir, relative)

							if (entry.isDirectory) {
								target.mkdirs()
							}
							else {
								val written = runCatching {
									target.parentFile?.mkdirs()
									if (target.exists()) {
										target.delete()
									}
									target.outputStream().use { out ->
										zip.copyTo(out)
									}
								}

								// A failed file clears the result but the loop carries on, so the
								// remaining files are still installed and still counted.
								if (written.isFailure) {
									allOk = false
								}

								done++
								onProgress((done.toFloat() / total.toFloat()), target.name)
							}
						}
					}
				}
			}
		}

		onProgress(1.0f, "")
		return allOk
	}
}
