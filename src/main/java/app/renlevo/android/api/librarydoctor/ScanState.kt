/*
 * Mutable scan tallies plus an enabled flag and progress value, all starting at zero or false.
 */
package app.renlevo.android.api.librarydoctor

/**
 * No methods or checks, so callers assign and read each field directly.
 */
class ScanState {
    var total: Int = 0
    var passed: Int = 0
    var failed: Int = 0
    var skipped: Int = 0
    var warnings: Int = 0
    var errors: Int = 0
    var pending: Int = 0
    var retries: Int = 0
    var enabled: Boolean = false
    var progress: Int = 0
}
