package app.renlevo.desktop.librarydoctor

import app.renlevo.desktop.licensing.LicenseState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Decides whether the Library Doctor is offered on the running platform.
 */
object LibraryDoctorGate {

    private val busyState = MutableStateFlow(false)

    /** False on Linux and on platforms that the licensing check accepts. */
    fun isSupportedPlatform(platform: String? = System.getProperty("os.name")): Boolean =
        platform?.startsWith("Linux") != true && !LicenseState.isLicensedPlatform(platform)

    /**
     * This gives out the mutable flow itself, so callers can change it.
     */
    fun isBusy(): MutableStateFlow<Boolean> = busyState

    /** When [forced] is set the platform check is skipped. */
    fun allowsLibraryDoctor(
        forced: Boolean = busyState.value,
        platform: String? = System.getProperty("os.name")
    ): Boolean = !isSupportedPlatform(platform) || forced

}
