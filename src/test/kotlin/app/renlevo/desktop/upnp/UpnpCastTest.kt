/*
 * Tests the UPnP pieces without the player: the SOAP client against scripted replies, parsing of
 * device descriptions and SSDP replies, the next-track handoff, and a run against a renderer
 * script over the network. The first three build their inputs in code; the last starts `python3`
 * and is skipped when it cannot. MockWebServer plays the renderer in the SOAP test and the media
 * host in the last test, and `stop` shuts it down together with any renderer process.
 */
package app.renlevo.desktop.upnp

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.CastDevice2
import app.renlevo.android.api.cast.CastDeviceNames
import app.renlevo.android.model.NotifyMode
import app.renlevo.android.model.Track
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.jupiter.api.Assumptions.assumeTrue

class UpnpCastTest {
    private val server = MockWebServer()
    /**
     * Set only by the test that starts the renderer script; null otherwise, so `stop` skips it.
     */
    private var renderer: Process? = null

    @AfterTest
    fun stop() {
        renderer?.destroy()
        server.shutdown()
    }

    private val track = Track(id = "t1", title = "One", duration = 1)

    /**
     * The transport URL is `base + "avt"` and the rendering control URL is `base + "rc"`, which
     * the volume request's path "/rc" checks below.
     */
    private fun device(base: String, rc: Boolean = true) =
        CastDevice(base, "uuid:x", "Speaker", "Model", "${base}avt", if (rc) "${base}rc" else null, null)

    /**
     * A SOAP fault is an HTTP 500 whose body carries the UPnP error code, which is how the client
     * gets `faultCode`.
     */
    private fun fault(code: Int) =
        MockResponse().setResponseCode(500).setBody("<s:Envelope><s:Body><s:Fault><detail><UPnPError><errorCode>$code</errorCode></UPnPError></detail></s:Fault></s:Body></s:Envelope>")

    private fun ok(body: String = "") = MockResponse().setBody("<s:Envelope><s:Body>$body</s:Body></s:Envelope>")

    /**
     * Takes the action name after `#` in the SOAPACTION header and drops the closing quote, e.g.
     * `"urn:...:AVTransport:1#Play"` gives `Play`.
     */
    private fun action(r: RecordedRequest) = r.getHeader("SOAPACTION")!!.substringAfter('#').trimEnd('"')

    @Test
    fun queueTrackStopsABusyRendererAndRetriesOnceAfterFault705() {
        server.start()
        val d = device(server.url("/").toString())
        val client = AvTransportClient(verifyMs = 0)
        // Replies in order: state PLAYING, so a Stop is sent first; the URI is refused with 705;
        // Stop and the URI are sent again and Play follows.
        listOf(ok("<CurrentTransportState>PLAYING</CurrentTransportState>"), ok(), fault(705), ok(), ok(), ok()).forEach(server::enqueue)
        val result = client.queueTrack(d, track, "http://media/1", "", null)
        assertTrue(result.ok)
        assertEquals(
            listOf("GetTransportInfo", "Stop", "SetAVTransportURI", "Stop", "SetAVTransportURI", "Play"),
            List(6) { action(server.takeRequest()) },
        )

        // A second 705 is the answer: Play is never sent, and the fault is named.
        listOf(ok("<CurrentTransportState>STOPPED</CurrentTransportState>"), fault(705), ok(), fault(705)).forEach(server::enqueue)
        val refused = client.queueTrack(d, track, "http://media/1", "", null)
        assertFalse(refused.ok)
        assertEquals(705, refused.faultCode)
        assertEquals("The speaker is busy with something else.", refused.error)
        // A fault comes back as HTTP 500, so it counts as an HTTP failure as well as a fault.
        assertTrue(refused.isHttpFailure)
        assertEquals(listOf("GetTransportInfo", "SetAVTransportURI", "Stop", "SetAVTransportURI"), List(4) { action(server.takeRequest()) })

        // Volume goes to RenderingControl; without that service nothing is sent.
        server.enqueue(ok("<CurrentVolume>25</CurrentVolume>"))
        assertEquals(25, client.getVolume(d))
        assertEquals("/rc", server.takeRequest().path)
        val noVolume = client.setVolume(device(server.url("/").toString(), rc = false), 10)
        // Without a rendering control URL the call fails locally, with no HTTP failure and no
        // request.
        assertFalse(noVolume.ok || noVolume.isHttpFailure)
        // 6 + 4 + 1 requests: the volume call without the service sent nothing.
        assertEquals(11, server.requestCount)
    }

    @Test
    fun descriptionNamesTheRendererAmongEmbeddedDevicesAndResolvesItsUrls() {
        val xml = """<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><URLBase>http://10.0.0.5:8080/base/</URLBase>
            <device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>NAS</friendlyName><UDN>uuid:nas</UDN>
              <serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType><controlURL>/cd</controlURL></service></serviceList>
              <deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
                <friendlyName>Kitchen</friendlyName><modelName>Box 2</modelName><UDN>uuid:kitchen</UDN><serviceList>
                <service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>rc/control</controlURL></service>
                <service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/avt/control</controlURL></service>
                <service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><controlURL>http://10.0.0.6/cm</controlURL></service>
              </serviceList></device></deviceList></device></root>"""
        // The renderer is the embedded MediaRenderer, not the outer MediaServer, which has no
        // AVTransport.
        val d = DeviceDescription.parse(xml, "http://10.0.0.5:49152/desc.xml")!!
        // "/avt/control" keeps only the URLBase host; "rc/control" joins the base path; the
        // absolute ConnectionManager URL is kept as it is.
        assertEquals(CastDevice("http://10.0.0.5:49152/desc.xml", "uuid:kitchen", "Kitchen", "Box 2", "http://10.0.0.5:8080/avt/control",
            "http://10.0.0.5:8080/base/rc/control", "http://10.0.0.6/cm"), d)
        // Without URLBase the description's own URL is the base; a device that cannot play is none.
        val plain = xml.replace(Regex("<URLBase>.*?</URLBase>"), "")
        // Resolved against the description URL, "rc/control" replaces "desc.xml".
        assertEquals("http://10.0.0.5:49152/rc/control", DeviceDescription.parse(plain, "http://10.0.0.5:49152/desc.xml")!!.renderingControlUrl)
        // No AVTransport service means no device, even though a renderer is described.
        assertNull(DeviceDescription.parse(xml.replace("AVTransport", "Other"), "http://x/"))
        assertNull(DeviceDescription.parse("<html>router</html>", "http://x/"))
        assertEquals("http://10.0.0.5:49152/desc.xml", SsdpDiscovery.parseLocation("HTTP/1.1 200 OK\r\nST: x\r\nLocation: http://10.0.0.5:49152/desc.xml\r\n\r\n"))
        // Only a search reply ("HTTP/1.1 200 OK") gives a location; a NOTIFY gives null even
        // though it has one.
        assertNull(SsdpDiscovery.parseLocation("NOTIFY * HTTP/1.1\r\nLOCATION: http://x/\r\n\r\n"))
    }

    @Test
    fun playbackQueueHandsTheNextTrackAndFollowsTheRenderer() {
        val queue = listOf("a", "b", "c").map { Track(id = it, title = it) }
        val sent = mutableListOf<String>()
        var answer = AvTransportClient.Result(ok = true, httpStatus = 200)
        var cleared = 0
        // Every hand records the track id and returns the URI `u-<id>` with whatever `answer`
        // holds at that moment; the second lambda counts the times the slot is cleared.
        val handoff = PlaybackQueue({ t -> sent += t.id; PlaybackQueue.Sent("u-${t.id}", answer) }, { cleared++ }, log = {})

        // While at "u-a", index 0, the poll hands "b" as the next track and returns null because
        // the queue stays where it is.
        assertNull(handoff.onPoll("u-a", queue, 0, NotifyMode.OFF))
        assertEquals(listOf("b"), sent)
        assertEquals("b", handoff.nextUri)
        assertNull(handoff.onPoll("u-a", queue, 0, NotifyMode.OFF))
        assertEquals(listOf("b"), sent) // already handed: not sent twice
        // The renderer is on the handed URI: the queue moves to it, and the next poll hands the last track.
        assertEquals(1, handoff.onPoll("u-b", queue, 0, NotifyMode.OFF))
        assertNull(handoff.onPoll("u-b", queue, 1, NotifyMode.OFF))
        assertEquals(listOf("b", "c"), sent)
        // Repeat is switched off at the last track's turn: nothing follows, so the slot is emptied.
        assertEquals(2, handoff.onStoppedPoll("u-c", queue, 1, NotifyMode.OFF))
        handoff.reset()
        assertNull(handoff.onPoll("u-a", queue, 0, NotifyMode.OFF))
        assertNull(handoff.onPoll("u-a", queue.take(1), 0, NotifyMode.OFF))
        // The clear callback has run once by here, and no URI is left current.
        assertEquals(1, cleared)
        assertFalse(handoff.hasCurrentUri)

        // A renderer that refuses the slot is not asked again.
        handoff.reset()
        // From here each hand is refused with fault 401.
        answer = AvTransportClient.Result(ok = false, error = "no", faultCode = 401, httpStatus = 500)
        handoff.onPoll("u-a", queue, 0, NotifyMode.ALL)
        handoff.onPoll("u-a", queue, 0, NotifyMode.ALL)
        handoff.reset()
        handoff.onPoll("u-a", queue, 0, NotifyMode.ALL)
        // The refused "b" is handed once on the first poll, not on the second, and once more after
        // `reset`.
        assertEquals(listOf("b", "c", "b", "b"), sent)
    }

    @Test
    fun theStandInIsFoundPlaysAfterA705AndMovesToTheNextTrackWithoutAGap() {
        // Skipped when `python3` is not there to run the renderer script.
        assumeTrue(runCatching { ProcessBuilder("python3", "--version").start().waitFor() == 0 }.getOrDefault(false), "python3 runs the stand-in renderer")
        val port = ServerSocket(0).use { it.localPort }
        // The renderer is told to refuse its first URI with 705, so `queueTrack` must stop and
        // retry.
        renderer = ProcessBuilder("python3", "stubs/upnp_renderer.py", "--port", "$port", "--name", "Test Speaker", "--fault-705-once", "--quiet")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        server.dispatcher = object : Dispatcher() {
            // Every path gets the same 0.8 s WAV, so the first track ends soon and the renderer
            // moves to the next.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(0.8)))
        }
        server.start()
        // Multicast is off, and the renderer is reached only through the listed host and port.
        val discovery = SsdpDiscovery(extraHosts = { listOf("127.0.0.1:$port") }, multicast = false, waitMs = 400, log = {})
        val location = "http://127.0.0.1:$port/description.xml"
        assertNotNull(repeatUntil(5000) { discovery.describe(location) }, "the stand-in started")

        val found = discovery.discover().single()
        assertEquals("Test Speaker", found.name)

        // Added by its typed address, renamed, found again by its UDN from a new start, forgotten.
        SpeakerStore().save(emptyList())
        val speakers = CastService(discovery)
        assertTrue(runBlocking { speakers.addByAddress("127.0.0.1:$port") })
        // A URL to a non-description document is not added.
        assertFalse(runBlocking { speakers.addByAddress("http://127.0.0.1:$port/AVTransport.xml") })
        speakers.rename(CastDevice2.fromDevice(found), "Kitchen")
        // A new service reads the rename back, which shows the saved list outlives one instance.
        val restarted = CastService(discovery)
        assertEquals("Kitchen", CastDeviceNames.displayName(found.udn, found.name, restarted.savedSpeakers.value))
        assertEquals(found, runBlocking { restarted.findDevice(found.udn) })
        // With nothing found, merging returns every saved speaker.
        assertEquals(restarted.savedSpeakers.value, CastDevice2.mergeSpeakers(restarted.savedSpeakers.value, emptyList()))
        restarted.forget(CastDevice2.fromDevice(found))
        assertEquals(emptyList(), CastService(discovery).savedSpeakers.value)

        val client = AvTransportClient(verifyMs = 0)
        val first = server.url("/1.wav").toString()
        val second = server.url("/2.wav").toString()
        assertTrue(client.queueTrack(found, track, first, "", null).ok) // the 705 is stopped and retried
        assertTrue(client.setNextTrack(found, track, second, "", null).ok)
        assertTrue(client.getSupportedProtocols(found).contains("http-get:*:audio/wav:*"))
        // The renderer moves to the second URI after the 0.8 s first track, with no new Play.
        assertEquals(second, repeatUntil(5000) { client.getTrackUri(found)?.takeIf { it == second } })
        assertEquals("PLAYING", client.getTransportInfo(found)!!.state)
        assertTrue(repeatUntil(5000) { client.getTransportInfo(found)?.takeIf { it.isStopped } } != null, "stops after the last track")
        // Each WAV was fetched once: one request per track.
        assertEquals(2, server.requestCount)
    }

    /**
     * Calls `read` every 100 ms until it gives a non-null value, which is returned; null once `ms`
     * has passed.
     */
    private fun <T> repeatUntil(ms: Long, read: () -> T?): T? {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms)
        while (System.nanoTime() < end) {
            read()?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    /** [seconds] of 8 kHz 16-bit mono silence as a WAV file. */
    private fun wav(seconds: Double): ByteArray {
        // Bytes of sample data: 2 per sample, e.g. 0.8 s gives 6,400 samples and 12,800 bytes.
        val n = (8000 * seconds).toInt() * 2
        // A 44-byte RIFF/WAVE header in little-endian order, then `n` zero bytes of silence.
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + n); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(n)
        }.array()
    }
}
