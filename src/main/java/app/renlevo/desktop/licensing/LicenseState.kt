package app.renlevo.desktop.licensing

import app.renlevo.desktop.data.DataDirectories
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Which platforms' copies of RenleVo carry a licence that includes the Library Doctor. The
 * Windows build is sold under a licence key (the licence wall names "RenleVo for Windows"); a
 * copy there counts as licensed only while it holds a key that was checked. This build issues no
 * key and checks none, so it holds none: no platform, setting or date makes a copy licensed here.
 */
object LicenseState {
    /** The platforms whose builds are sold under a licence key, by the start of `os.name`. */
    private val keyedPlatforms = listOf("Windows")

    /** The checked licence this copy holds; none, since this build can't check a key. */
    private val heldLicence: String? = null

    /**
     * The SHA-256 digests of the licence keys this build accepts. It was given none, so every key
     * is refused.
     */
    private val acceptedKeyDigests: Set<String> = emptySet()

    /** Days a copy on a keyed platform runs before it needs a key, counted from its first start. */
    const val TRIAL_DAYS = 14

    /** True when [platform] is one with a licence key and this copy holds a checked one. */
    fun isLicensedPlatform(platform: String?): Boolean =
        platform != null && keyedPlatforms.any { platform.startsWith(it) } && heldLicence != null

    /**
     * Where a copy on [platform] stands on [today], its trial having started on [trialStartedOn]
     * (asked only on a keyed platform):
     * no wall off the keyed platforms, licensed with a checked key, the trial for [TRIAL_DAYS]
     * days, then the wall.
     */
    fun status(platform: String?, today: LocalDate, trialStartedOn: () -> LocalDate): LicenseManager {
        if (platform == null || keyedPlatforms.none { platform.startsWith(it) }) return LicenseManager.NotRequired
        if (isLicensedPlatform(platform)) return LicenseManager.Licensed
        val daysLeft = TRIAL_DAYS - ChronoUnit.DAYS.between(trialStartedOn(), today).toInt()
        return if (daysLeft > 0) LicenseManager.Trial(daysLeft) else LicenseManager.TrialExpired
    }

    /**
     * Checks [key]: [LicenseManager.Licensed] when it is one this build accepts, else why not. The
     * key is compared by its digest, spaces around it left out.
     */
    fun activate(key: String): LicenseManager {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return LicenseManager.KeyError("Enter a licence key.")
        val digest = MessageDigest.getInstance("SHA-256").digest(trimmed.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return if (digest in acceptedKeyDigests) LicenseManager.Licensed
        else LicenseManager.KeyError("That licence key is not valid.")
    }

    /** Where this copy stands today, on this platform, its trial counted from [trialStart]. */
    fun current(): LicenseManager = LocalDate.now().let { today -> status(System.getProperty("os.name"), today) { trialStart(today) } }

    /**
     * The day the trial started: read from `trial-start` in [dir], or [today] written there on
     * the first start. A file that can't be read counts as a trial that started today. It is kept
     * in the platform's own data folder, which `RENLEVO_DATA_DIR` doesn't move.
     */
    fun trialStart(today: LocalDate, dir: Path = DataDirectories.platformDataDir()): LocalDate {
        val file = dir.resolve("trial-start")
        runCatching { return LocalDate.parse(Files.readString(file).trim()) }
        runCatching {
            Files.createDirectories(dir)
            Files.writeString(file, today.toString())
        }
        return today
    }
}
