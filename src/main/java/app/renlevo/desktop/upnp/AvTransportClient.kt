package app.renlevo.desktop.upnp

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.model.Track
import app.renlevo.android.model.dlna.SeekTime
import app.renlevo.android.model.dlna.TrackMetadata
import app.renlevo.android.model.dlna.TransportState
import app.renlevo.android.model.dlna.soap.PositionInfo
import app.renlevo.android.model.dlna.soap.SoapAction
import app.renlevo.android.model.dlna.soap.TransportInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to a UPnP renderer's AVTransport, RenderingControl and ConnectionManager
 * services. All methods block. Network and SOAP failures come back as
 * [Result.ok] == false.
 */
class AvTransportClient(
    private val http: OkHttpClient = OkHttpClient(),
    private val verifyMs: Long = 2500,
) {
    /**
     * One SOAP round-trip, decoded into the facts the caller acts on.
     *
     * * [ok] — the renderer answered 200. On failure [error] is the description of the
     *   fault code when there is one, else the renderer's own words when it offered
     *   any, and an HTTP label otherwise.
     * * [faultCode] — the UPnP `errorCode` from the fault envelope, if there was one.
     * * [body] — the raw response, kept because the action parsers read their values
     *   out of it.
     * * [httpStatus] — non-null means the renderer *answered*.
     */
    data class Result(
        val ok: Boolean,
        val body: String = "",
        val error: String? = null,
        val faultCode: Int? = null,
        val httpStatus: Int? = null,
    ) {
        /** True when the renderer answered but refused the request. */
        val isHttpFailure: Boolean get() = !ok && httpStatus != null
    }

    /**
     * Issues one SOAP action and reports its outcome.
     *
     * GetProtocolInfo goes to ConnectionManager, actions that [SoapAction.isRenderingControl]
     * marks go to RenderingControl and the rest to AVTransport. A device without the
     * needed service fails without a request being sent.
     */
    fun sendAction(device: CastDevice, action: SoapAction): Result {
        // One flag picks both the URL and the service type, so the two always name the same
        // service.
        val usesRenderingControl = action.isRenderingControl
        val url =
            when {
                action is SoapAction.GetProtocolInfo -> device.connectionManagerUrl
                usesRenderingControl -> device.renderingControlUrl
                else -> device.avTransportUrl
            }
        // No request is sent when the device lacks the needed service; this Result has no
        // httpStatus, so isHttpFailure is false.
        if (url == null) {
            return Result(
                ok = false,
                error = "This device does not offer volume control.",
            )
        }
        val serviceType =
            when {
                action is SoapAction.GetProtocolInfo -> "urn:schemas-upnp-org:service:ConnectionManager:1"
                usesRenderingControl -> "urn:schemas-upnp-org:service:RenderingControl:1"
                else -> "urn:schemas-upnp-org:service:AVTransport:1"
            }
        val body = SoapAction.envelope(serviceType, action)
        val request =
            Request
                .Builder()
                .url(url)
                .post(body.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
                .apply {
                    SoapAction.headers(serviceType, action).forEach { (n, v) -> header(n, v) }
                }.build()
        // A thrown exception becomes a Result with no httpStatus, which callers read as "no
        // answer" rather than a refusal.
        return runCatching {
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Only exactly 200 counts as success; any other status, 2xx included, goes through
                // fault decoding.
                if (resp.code == 200) {
                    Result(ok = true, body = text, httpStatus = 200)
                } else {
                    // A null code means the body had no readable fault errorCode, and the
                    // description chain moves on to the renderer's text.
                    val code = SoapAction.faultCode(text)
                    Result(
                        ok = false,
                        body = text,
                        // Name the failure where there is one; an unknown code falls
                        // back to the renderer's own prose, which is all we have.
                        error =
                            SoapAction.describeFault(code)
                                ?: SoapAction.tagValue("errorDescription", text)
                                ?: SoapAction.tagValue("faultstring", text)
                                ?: "HTTP ${resp.code}",
                        faultCode = code,
                        httpStatus = resp.code,
                    )
                }
            }
        }.getOrElse { Result(ok = false, error = it.message ?: it::class.simpleName ?: "") }
    }

    fun play(device: CastDevice) = sendAction(device, SoapAction.Play)

    fun pause(device: CastDevice) = sendAction(device, SoapAction.Pause)

    fun stop(device: CastDevice) = sendAction(device, SoapAction.Stop)

    fun setVolume(device: CastDevice, level: Int) = sendAction(device, SoapAction.SetVolume(level))

    /**
     * Null covers both a failed call and whatever parseVolume cannot read.
     */
    fun getVolume(device: CastDevice): Int? {
        val r = sendAction(device, SoapAction.GetVolume)
        return if (r.ok) SoapAction.parseVolume(r.body) else null
    }

    fun seek(
        device: CastDevice,
        seconds: Double,
        absolute: Boolean,
    ): Result {
        val target = SeekTime.format(seconds)
        // ABS_TIME seeks to a position in the track, REL_TIME moves relative to the current one.
        val mode = if (absolute) "ABS_TIME" else "REL_TIME"
        return sendAction(device, SoapAction.Seek(target, mode))
    }

    /** Empty URI switches prefetch off. */
    fun clearNextTrack(device: CastDevice) = sendAction(device, SoapAction.SetNextAvTransportUri("", ""))

    /** The track URI the renderer reports, or null when it did not answer. */
    fun getTrackUri(device: CastDevice): String? {
        val r = sendAction(device, SoapAction.GetTrackUri)
        return if (r.ok) SoapAction.parseTrackUri(r.body) else null
    }

    /** The renderer's transport state, or null when it did not answer. */
    fun getTransportInfo(device: CastDevice): TransportInfo? {
        val r = sendAction(device, SoapAction.GetTransportInfo)
        return if (r.ok) SoapAction.parseTransportInfo(r.body) else null
    }

    /** The renderer's position info, or null when it did not answer. */
    fun getPositionInfo(device: CastDevice): PositionInfo? {
        val r = sendAction(device, SoapAction.GetPositionInfo)
        return if (r.ok) SoapAction.parsePositionInfo(r.body) else null
    }

    /**
     * The protocol entries the renderer's ConnectionManager reports. Empty when the
     * device has no ConnectionManager or did not answer.
     */
    fun getSupportedProtocols(device: CastDevice): Set<String> {
        // Checked here so a device without ConnectionManager yields an empty set without a
        // request.
        if (device.connectionManagerUrl == null) return emptySet()
        val r = sendAction(device, SoapAction.GetProtocolInfo)
        return if (r.ok) SoapAction.protocols(r.body) else emptySet()
    }

    /** True when, after [verifyMs], the renderer is not active or does not answer. */
    fun isTransportIdle(device: CastDevice): Boolean {
        // Give the renderer time to settle before reading its state.
        Thread.sleep(verifyMs)
        // A renderer that does not answer counts as idle.
        val info = getTransportInfo(device) ?: return true
        return !TransportState.isActive(info)
    }

    /**
     * Hands the renderer the following track, which it moves to by itself at the end
     * of the current one.
     */
    fun setNextTrack(
        device: CastDevice,
        track: Track,
        contentUrl: String,
        coverUrl: String,
        subtitleUrl: String?,
    ): Result =
        sendAction(
            device,
            SoapAction.SetNextAvTransportUri(
                contentUrl,
                TrackMetadata.build(track, contentUrl, coverUrl, subtitleUrl),
            ),
        )

    /**
     * Makes the track the renderer's current one and starts it. A renderer that reports
     * a state other than stopped is stopped first; a fault 705 on the URI gets one more
     * stop and one retry.
     */
    fun queueTrack(
        device: CastDevice,
        track: Track,
        contentUrl: String,
        coverUrl: String,
        subtitleUrl: String?,
    ): Result {
        // Built once so the retry after a 705 sends the same metadata.
        val metadata = TrackMetadata.build(track, contentUrl, coverUrl, subtitleUrl)

        // Only an answered, non-stopped state counts as busy; a renderer that does not answer is
        // not stopped first.
        val busy = getTransportInfo(device)?.isStopped == false
        if (busy) {
            // The Stop result is ignored; SetAVTransportURI below decides success.
            sendAction(device, SoapAction.Stop)
            // Give the renderer a moment to leave its current track.
            Thread.sleep(250)
        }

        var set = sendAction(device, SoapAction.SetAvTransportUri(contentUrl, metadata))

        // 705: the transport is locked; stop it and try once more.
        if (!set.ok && set.faultCode == 705) {
            sendAction(device, SoapAction.Stop)
            Thread.sleep(250)
            set = sendAction(device, SoapAction.SetAvTransportUri(contentUrl, metadata))
        }
        // Play is never sent after a failed SetAVTransportURI; the caller gets that failure.
        if (!set.ok) return set

        // The returned Result is Play's, so a successful URI set with a failed Play still reports
        // failure.
        return sendAction(device, SoapAction.Play)
    }
}
