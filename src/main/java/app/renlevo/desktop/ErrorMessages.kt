package app.renlevo.desktop

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.RequestRunner
import app.renlevo.android.api.RequestRunner.RequestResult
import java.net.UnknownHostException

/**
 * Turns connection and sign-in failures into text for the person reading the
 * sign-in screen.
 */
internal object ErrorMessages {

  /**
   * The text to show when a server could not be reached.
   *
   * A timeout gets a fixed explanation; otherwise the innermost cause decides
   * the message.
   */
  fun connectionErrorMessage(failure: ApiErrors.ApiFailure): String {
    // The failure is treated as a Throwable so it can be classified and its cause chain walked.
    val error: Throwable = failure
    // Only whether this classifies as TimedOut matters; the result itself is discarded.
    val timedOut =
      RequestRunner.RequestResult.fromError("-", error, 0L) is RequestResult.TimedOut
    if (timedOut) {
      return "That address did not answer. It may be correct and just not " +
        "reachable from where you are right now."
    }

    // Walk to the innermost cause, stopping at a cause that refers to itself.
    var root = error
    while (true) {
      val cause = root.cause ?: break
      // Without this check, a cause that points to itself would loop forever.
      if (cause === root) break
      root = cause
    }
    // The exception message is shown as the host. A null message shows empty quotes.
    if (root is UnknownHostException) {
      return "Unable to resolve host \"${root.message.orEmpty()}\"."
    }
    // A null or blank message falls through to the generic text.
    root.message?.takeIf { it.isNotBlank() }?.let { return it }
    return "Could not reach that server."
  }

  /**
   * Friendlier text for the server's authentication error codes, or `null`
   * for any other code.
   */
  fun authErrorMessage(code: Int): String? = when (code) {
    41 -> "This server refused both of the ways RenleVo sends a password. " +
      "If it offers API keys, sign in with an API key instead."
    42 -> "This server requires a different authentication method than RenleVo used."
    44 -> "The server did not accept this API key. Check that it was copied " +
      "whole and has not been revoked."
    else -> null
  }

  /**
   * Passes the raw fields on to [RequestRunner.RequestResult.formatRequest],
   * filling in the client version and the operating system by default.
   */
  fun sendRequest(
    server: String,
    user: String?,
    password: String?,
    clientVersion: String = app.renlevo.desktop.tui.TuiMain.VERSION,
    osInfo: String = ("${System.getProperty("os.name").orEmpty()} " +
      System.getProperty("os.version").orEmpty()).trim()
  ): String =
    RequestRunner.RequestResult.formatRequest(server, user, password, null, clientVersion, osInfo)

  /**
   * Only the form's password is read, and the client version and OS text take their defaults.
   */
  fun requestFor(
    form: PairingFormState,
    server: String,
    user: String?
  ): String = sendRequest(server, user, form.password)

  /**
   * What one failed attempt means, in a line.
   */
  fun describeAttempt(attempt: RequestResult): String = when (attempt) {
    is RequestResult.TimedOut ->
      "Tried ${attempt.url}, nothing answered in ${attempt.seconds} seconds."
    is RequestResult.HttpFailure ->
      "Tried ${attempt.url} (error ${attempt.code})."
  }
}
