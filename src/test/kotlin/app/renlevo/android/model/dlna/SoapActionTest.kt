/*
 * Checks the DLNA string helpers in both directions. One direction builds DIDL-Lite metadata for a
 * track and wraps AVTransport actions in SOAP envelopes with their SOAPACTION header. The other
 * reads position, media, transport, protocol, volume and fault answers back out of response text.
 * Everything is compared as plain strings, so each level of XML escaping can be seen directly:
 * text inside DIDL is escaped once, and the DIDL document inside a SOAP argument is escaped again.
 */
package app.renlevo.android.model.dlna

import app.renlevo.android.model.Track
import app.renlevo.android.model.dlna.soap.SoapAction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SoapActionTest {
    /**
     * The AVTransport service type serves both as the envelope's namespace and as the prefix of
     * the SOAPACTION header.
     */
    private val avt = "urn:schemas-upnp-org:service:AVTransport:1"

    @Test
    fun setUriRequestCarriesTheEscapedDidlAndTheActionHeader() {
        // The title and artist carry & and < to exercise escaping; the content type is flac while
        // the URL asks for mp3.
        val track = Track(id = "t1", title = "Rock & Roll", artist = "AC<DC", album = "Live", duration = 125, contentType = "audio/flac")
        val url = "http://h/rest/stream?id=t1&format=mp3"
        val didl = TrackMetadata.build(track, url, "", null)
        assertTrue("<dc:title>Rock &amp; Roll</dc:title>" in didl)
        // protocolInfo follows the format=mp3 in the URL, not the track's flac content type, and
        // 125 seconds are written as 0:02:05.000.
        assertTrue("protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:02:05.000\"" in didl)
        // With these arguments no albumArtURI attribute is written.
        assertFalse("albumArtURI" in didl)

        val body = SoapAction.envelope(avt, SoapAction.SetAvTransportUri(url, didl))
        // InstanceID 0 is the first argument of the action element.
        assertTrue("<u:SetAVTransportURI xmlns:u=\"$avt\"><InstanceID>0</InstanceID>" in body)
        assertTrue("<CurrentURI>http://h/rest/stream?id=t1&amp;format=mp3</CurrentURI>" in body)
        // The DIDL document travels as text inside the argument, escaped once more.
        assertTrue("<CurrentURIMetaData>&lt;DIDL-Lite " in body)
        // The & in the title, escaped once inside DIDL, is escaped again inside the envelope.
        assertTrue("Rock &amp;amp; Roll" in body)
        // tagValue undoes one level of escaping, recovering the DIDL text exactly.
        assertEquals(didl, SoapAction.tagValue("CurrentURIMetaData", body))
        assertEquals(listOf("SOAPACTION" to "\"$avt#SetAVTransportURI\""), SoapAction.headers(avt, SoapAction.SetAvTransportUri(url, didl)))
        // GetProtocolInfo carries no InstanceID argument.
        assertFalse("InstanceID" in SoapAction.envelope("cm", SoapAction.GetProtocolInfo))
        // A volume of 140 is sent as 100.
        assertTrue("<DesiredVolume>100</DesiredVolume>" in SoapAction.envelope("rc", SoapAction.SetVolume(140)))
    }

    @Test
    fun answersAreReadWhateverTheirPrefixes() {
        // The escaped TrackMetaData contains TrackURI text, so the parser must take the real
        // TrackURI element and ignore that text.
        val position = """<s:Envelope xmlns:s="x"><s:Body><u:GetPositionInfoResponse xmlns:u="y"><Track>1</Track>
            <TrackDuration>0:03:20</TrackDuration><TrackMetaData>&lt;DIDL-Lite&gt;&lt;TrackURI&gt;no&lt;/TrackURI&gt;</TrackMetaData>
            <TrackURI>http://h/s?id=1&amp;u=a</TrackURI><RelTime>0:01:02.500</RelTime><AbsTime>NOT_IMPLEMENTED</AbsTime>
            </u:GetPositionInfoResponse></s:Body></s:Envelope>"""
        val info = SoapAction.parsePositionInfo(position)!!
        // The &amp; in the element is unescaped to a plain &.
        assertEquals("http://h/s?id=1&u=a", info.trackUri)
        // 0:03:20 is 200 seconds, i.e. 200000 ms; the RelTime 0:01:02.500 below is 62500 ms.
        assertEquals(200_000L, info.durationMs)
        assertEquals(62_500L, info.positionMs)

        val media = "<u:GetMediaInfoResponse><CurrentURI>http://a</CurrentURI><CurrentURIMetaData/><NextURI></NextURI></u:GetMediaInfoResponse>"
        assertEquals("http://a", SoapAction.parseTrackUri(media))
        // An empty element and a self-closing one both read as "".
        assertEquals("", SoapAction.tagValue("NextURI", media))
        assertEquals("", SoapAction.tagValue("CurrentURIMetaData", media))

        val transport = SoapAction.parseTransportInfo("<CurrentTransportState>PAUSED_PLAYBACK</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>")!!
        // PAUSED_PLAYBACK counts as neither stopped nor inactive.
        assertFalse(transport.isStopped)
        assertTrue(TransportState.isActive(transport))
        assertTrue(SoapAction.parseTransportInfo("<CurrentTransportState>NO_MEDIA_PRESENT</CurrentTransportState>")!!.isStopped)
        // Without a CurrentTransportState element there is no transport info.
        assertNull(SoapAction.parseTransportInfo("<Other/>"))
        // Protocols come from Sink, split at commas and trimmed; the empty Source adds nothing.
        assertEquals(setOf("http-get:*:audio/mpeg:*", "http-get:*:audio/flac:*"), SoapAction.protocols("<Source></Source><Sink>http-get:*:audio/mpeg:*, http-get:*:audio/flac:*</Sink>"))
        assertEquals(37, SoapAction.parseVolume("<CurrentVolume>37</CurrentVolume>"))
        // The fraction 3/4 is added to one second: 1.75.
        assertEquals(1.75, SeekTime.parse("0:00:01.3/4"))
        assertNull(SeekTime.parse("NOT_IMPLEMENTED"))
        // 3661.9 seconds is 1 hour, 1 minute, 1 second; the fraction is dropped.
        assertEquals("1:01:01", SeekTime.format(3661.9))
    }

    @Test
    fun faultsAreReadFromTheUpnpErrorDetail() {
        val fault = """<s:Envelope><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>
            <detail><UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode> 705 </errorCode>
            <errorDescription>Transport is locked</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"""
        // The error code is read from the UPnPError detail with its spaces trimmed.
        assertEquals(705, SoapAction.faultCode(fault))
        assertEquals("The speaker is busy with something else.", SoapAction.describeFault(705))
        // Codes without a known description give null.
        assertNull(SoapAction.describeFault(799))
        // Text that isn't a SOAP fault gives no code.
        assertNull(SoapAction.faultCode("<html>Internal error</html>"))
    }
}
