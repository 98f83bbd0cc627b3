package app.renlevo.desktop.licensing

/**
 * Where this copy stands with its licence, as [LicenseState.status] finds it: what the licence
 * wall (LicenseWall.kt) shows, if anything.
 */
sealed class LicenseManager {
    /** A build sold without a licence key (every platform but the keyed ones): no wall. */
    data object NotRequired : LicenseManager()

    /** A checked licence key is held. */
    data object Licensed : LicenseManager()

    /** The trial runs with [daysLeft] days to go: the trial reminder at start. */
    data class Trial(val daysLeft: Int) : LicenseManager()

    /** The trial is over and no key is held: the wall, in place of the app. */
    data object TrialExpired : LicenseManager()

    /** A key was refused, for the reason [message] gives. */
    data class KeyError(private val reason: String) : LicenseManager() {
        fun message(): String = reason
    }
}
