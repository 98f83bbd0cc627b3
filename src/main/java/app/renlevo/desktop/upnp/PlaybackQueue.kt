package app.renlevo.desktop.upnp

import app.renlevo.android.model.NotifyMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.dlna.QueueCursor

/**
 * Keeps the renderer's next-track slot filled from the queue, and moves the queue
 * cursor when the renderer advances to the handed track by itself.
 */
class PlaybackQueue(
    /** Sends a track as the renderer's next one and reports what came back; null when nothing was sent. */
    private val sendNext: (Track) -> Sent?,
    /** Switches the device's prefetch off. */
    private val clearNext: () -> Unit,
    /** Where this object explains itself. */
    private val log: (String) -> Unit = ::println,
) {
    /** What went to the device: the URI it was handed, and the device's answer. */
    data class Sent(val uri: String, val result: AvTransportClient.Result)

    /** The URI the renderer is taken to be playing. */
    private var expectedUri: String? = null

    /** The id of the track handed to the renderer's next slot. */
    private var sentUri: String? = null

    /** The URI handed to the renderer's next slot. */
    private var currentUri: String? = null

    /** The renderer refused SetNextAVTransportURI; the end of each track moves the queue instead. */
    private var refused = false

    /** The id of a track whose SetNextAVTransportURI got no answer; it is not sent again. */
    private var failedUri: String? = null

    /** Whether the warning about a foreign URI has been logged. */
    private var warnedElsewhere = false

    /**
     * True only while a URI handed to the next slot has not yet been followed or cleared.
     */
    val hasCurrentUri: Boolean get() = currentUri != null

    /** The id of the track in the renderer's next slot, if one was handed. */
    val nextUri: String? get() = sentUri?.takeIf { currentUri != null }

    /** Forgets what was sent and seen. [refused] is kept. */
    fun reset() {
        expectedUri = null
        sentUri = null
        currentUri = null
        failedUri = null
        warnedElsewhere = false
    }

    /** The renderer is on the handed track: moves the cursor there and forgets the handoff. */
    private fun handleRendererMoved(
        queue: List<Track>,
        index: Int,
        mode: NotifyMode,
        newUri: String?,
        reason: String,
    ): Int? {
        // Null when nothing was handed or the cursor cannot follow; the handoff state is cleared
        // either way.
        val moved = sentUri?.let { id -> QueueCursor.follow(id, queue.map { it.id }, index, mode) }
        log("[cast] the renderer moved on by itself to ${sentUri ?: "?"} ($reason); the queue follows to ${moved ?: "nothing"}")
        // The URI the renderer moved to becomes the one it is taken to be playing, so the next
        // poll can hand a new next track.
        expectedUri = newUri
        sentUri = null
        currentUri = null
        failedUri = null
        return moved
    }

    /** [played] is the URI the renderer reports while stopped. */
    fun onStoppedPoll(
        played: String?,
        queue: List<Track>,
        index: Int,
        mode: NotifyMode,
    ): Int? {
        // Nothing was handed, so a stopped renderer cannot have advanced to it.
        if (currentUri == null) return null
        // A blank reported URI counts as none.
        val onNext = QueueCursor.classify(played?.trim()?.ifEmpty { null }, expectedUri, currentUri)
        if (onNext != QueueCursor.UriMatch.ON_NEXT) return null
        return handleRendererMoved(queue, index, mode, currentUri, "seen on a STOPPED poll")
    }

    fun onClockRestarted(
        played: String?,
        queue: List<Track>,
        index: Int,
        mode: NotifyMode,
    ): Int? {
        // Nothing handed means nothing to follow; otherwise the move is taken without comparing
        // URIs.
        if (currentUri == null) return null
        // Without a reported URI the renderer is taken to still be on [expectedUri].
        val actual = (played?.trim()?.ifEmpty { null }) ?: expectedUri
        return handleRendererMoved(queue, index, mode, actual, "its clock started over and its URI did not change")
    }

    /**
     * One poll of the renderer, [played] being the URI it reports. Follows the renderer
     * when it is on the handed track, then keeps its next slot filled. Returns the queue
     * index to move to, or null.
     */
    fun onPoll(
        played: String?,
        queue: List<Track>,
        index: Int,
        mode: NotifyMode,
    ): Int? {
        val actual = played?.trim()?.ifEmpty { null }
        // The first URI seen before anything is handed is adopted as the renderer's current track.
        if (expectedUri == null && currentUri == null && actual != null) {
            expectedUri = actual
        }
        when (QueueCursor.classify(actual, expectedUri, currentUri)) {
            QueueCursor.UriMatch.ON_NEXT -> {
                val moved = handleRendererMoved(queue, index, mode, currentUri, "its URI is the handed one")
                // When the cursor cannot follow, the poll goes on to refill the next slot.
                if (moved != null) return moved
            }
            QueueCursor.UriMatch.ELSEWHERE ->
                if (!warnedElsewhere) {
                    warnedElsewhere = true
                    log("[cast] the renderer reports a URI this session never sent; somebody else has the speaker")
                }
            QueueCursor.UriMatch.ON_CURRENT -> Unit
        }
        // Nothing is handed until the renderer's current URI is known.
        if (expectedUri == null) return null

        val next = QueueCursor.nextIndex(index, queue.size, mode)
        val nextId = next?.let { queue[it].id }
        // A track whose handoff got no answer is skipped until a move or reset clears failedUri.
        if (nextId != null && nextId == failedUri) return null

        when (QueueCursor.nextSlot(nextId, sentUri, refused, true)) {
            QueueCursor.NextSlot.SET -> {
                // When nothing was sent, no state changes and the next poll tries again.
                val sent = sendNext(queue[next!!]) ?: return null
                if (sent.result.ok) {
                    sentUri = nextId
                    currentUri = sent.uri
                } else if (sent.result.isHttpFailure) {
                    refused = true
                    log("[cast] the renderer refused SetNextAVTransportURI (${sent.result.error}); the end of each track moves the queue")
                } else {
                    // No HTTP status means the request never got an answer; only this track is
                    // skipped.
                    failedUri = nextId
                    log("[cast] SetNextAVTransportURI got no answer (${sent.result.error}); not asking again for this track")
                }
            }
            QueueCursor.NextSlot.CLEAR -> {
                // Both fields are cleared so hasCurrentUri and nextUri report no handoff.
                clearNext()
                sentUri = null
                currentUri = null
            }
            QueueCursor.NextSlot.NONE -> Unit
        }
        return null
    }
}
