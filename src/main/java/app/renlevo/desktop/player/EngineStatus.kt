package app.renlevo.desktop.player

/** Whether the audio engine could be started. */
sealed class EngineStatus {
    object Starting : EngineStatus()

    object Ready : EngineStatus()

    /** The engine is unavailable: [message] is for the user, [detail] for the log. */
    data class Failed(val message: String, val detail: String?) : EngineStatus()
}

/** The audio engine cannot run; [userMessage] tells the user why and what to do. */
class EngineUnavailableException(val userMessage: String, cause: Throwable?) : Exception(userMessage, cause)
