package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The sleep timer: either a number of minutes, after which [wait]'s job pauses playback, or the
 * end of the current track, which the player carries out itself ([armEndOfTrack]; [playerArmed]
 * drops back to false once it fired or was cancelled). Starting one kind cancels the other.
 */
class SleepTimerClock(
    private val scope: CoroutineScope,
    private val armEndOfTrack: () -> Unit,
    private val disarmEndOfTrack: () -> Unit,
    playerArmed: StateFlow<Boolean>,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** A timer of either kind runs. */
    val active = MutableStateFlow(false)

    /** When the minutes timer ends, in epoch milliseconds; null for none or the end-of-track timer. */
    val endsAt = MutableStateFlow<Long?>(null)

    private var job: Job? = null

    init {
        scope.launch {
            playerArmed.collect { armed ->
                // The end-of-track timer fired (or was disarmed): nothing runs any more.
                if (!armed && endsAt.value == null) active.value = false
            }
        }
    }

    /** Pauses after [minutes]; [wait] waits, pauses and clears the state when it has not been cancelled. */
    fun start(minutes: Int, wait: suspend () -> Unit) {
        job?.cancel()
        disarmEndOfTrack()
        endsAt.value = now() + minutes * 60_000L
        active.value = true
        job = scope.launch { wait() }
    }

    /** Pauses when the current track ends. */
    fun startEndOfTrack() {
        job?.cancel()
        job = null
        endsAt.value = null
        active.value = true
        armEndOfTrack()
    }

    fun cancel() {
        job?.cancel()
        job = null
        disarmEndOfTrack()
        endsAt.value = null
        active.value = false
    }
}
