/*
 * Counts down attempts, three by default; once at zero or below, tryConsume keeps returning false.
 */
package app.renlevo.desktop

class RetryBudget(
    private var remaining: Int = 3,
) {
    fun tryConsume(): Boolean {
        if (remaining <= 0) return false
        remaining -= 1
        return true
    }

    companion object
}
