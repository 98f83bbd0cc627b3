package app.renlevo.desktop.licensing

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

    /** True when [platform] is one with a licence key and this copy holds a checked one. */
    fun isLicensedPlatform(platform: String?): Boolean =
        platform != null && keyedPlatforms.any { platform.startsWith(it) } && heldLicence != null
}
