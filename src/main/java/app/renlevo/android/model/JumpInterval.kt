package app.renlevo.android.model

/** Step of the jump (skip back / forward) buttons; [OFF] hides them. */
enum class JumpInterval(val seconds: Int) {
    OFF(0),
    TEN(10),
    FIFTEEN(15),
    THIRTY(30);

    companion object {
        /** The interval of [seconds]; [OFF] for a step that is not offered. */
        fun from(seconds: Int): JumpInterval = entries.firstOrNull { it.seconds == seconds } ?: OFF
    }
}
