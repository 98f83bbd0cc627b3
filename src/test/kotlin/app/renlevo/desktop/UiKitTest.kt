/*
 * Checks TrackSelection's click rules over six tracks t0 to t5, ByteLru's byte-budgeted eviction,
 * and ArtworkCache fetching, scaling and reusing a cover served by MockWebServer.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSelection
import app.renlevo.android.model.TrackSelection.Selection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface

class UiKitTest {
    private val tracks = (0..5).map { Track(id = "t$it", title = "T$it") }

    private fun click(s: Selection, index: Int, ctrl: Boolean = false, shift: Boolean = false) =
        TrackSelection.extend(s, tracks, index, ctrl, shift)

    @Test
    fun clicksSelectAloneTogglesWithCtrlAndRangeWithShift() {
        val one = click(Selection(), 1)
        assertEquals(Selection(setOf("t1"), 1), one)
        // Shift selects from the anchor, in either direction, and keeps the anchor.
        assertEquals(Selection(setOf("t1", "t2", "t3"), 1), click(one, 3, shift = true))
        // From t1..t3 anchored at 1, Shift on row 0 replaces the set with rows 0..1 instead of
        // adding to it.
        assertEquals(setOf("t0", "t1"), click(click(one, 3, shift = true), 0, shift = true).ids)
        // Ctrl toggles and moves the anchor; Ctrl+Shift adds the range to what is selected.
        val toggled = click(click(one, 4, ctrl = true), 1, ctrl = true)
        // Ctrl on t4 adds it; Ctrl on t1 removes t1 yet makes index 1 the anchor, leaving only t4
        // with anchor 1.
        assertEquals(Selection(setOf("t4"), 1), toggled)
        assertEquals(setOf("t1", "t2", "t3", "t4"), click(click(one, 4, ctrl = true), 2, ctrl = true, shift = true).ids)
        // Shift before any click selects the row alone; a row outside the list changes nothing.
        assertEquals(Selection(setOf("t2"), 2), click(Selection(), 2, shift = true))
        assertEquals(one, click(one, 9))
        // An action on a selected row takes the selection in list order, else the row alone.
        assertEquals(listOf("t1", "t4"), TrackSelection.resolve(tracks, setOf("t4", "t1"), 4).map { it.id })
        assertEquals(listOf("t2"), TrackSelection.resolve(tracks, setOf("t4", "t1"), 2).map { it.id })
    }

    @Test
    fun lruDropsTheLeastRecentlyUsedPastItsBudget() {
        val lru = ByteLru<String>(10) { it.length.toLong() }
        lru.put("a", "aaaa")
        lru.put("b", "bbbb")
        lru.get("a")
        lru.put("c", "cccc")
        // Budget 10, size by length: a and b fill 8 bytes, reading a makes b least recent, so
        // adding c (12 bytes) evicts b and leaves 8, keys listed least recent first.
        assertNull(lru.get("b"))
        assertEquals(listOf("a", "c"), lru.keys())
        assertEquals(8, lru.bytes())
        lru.put("huge", "x".repeat(11))
        // An entry larger than the whole budget is not kept and evicts nothing, so the total stays
        // 8.
        assertNull(lru.get("huge"))
        assertEquals(8, lru.bytes())
    }

    @Test
    fun coversAreFetchedOnceDecodedScaledAndKeptByTheirSignInFreeUrl() = runBlocking {
        val surface = Surface.makeRasterN32Premul(64, 32)
        val png = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(png)))
            ArtworkCache.setCachingEnabled { false }
            val url = server.url("/rest/getCoverArt?id=al-1&u=demo&s=aa&t=bb").toString()
            val again = server.url("/rest/getCoverArt?id=al-1&u=demo&s=cc&t=dd").toString()
            assertNull(ArtworkCache.load(url, 16))
            val bitmap = assertNotNull(ArtworkCache.loadWith(url, 16) { key, _ -> key })
            // load alone returns null before anything is cached; loadWith fetches and decodes, and
            // the 64 by 32 image scaled to width 16 keeps its 2:1 shape as 16 by 8.
            assertEquals(16 to 8, bitmap.width to bitmap.height)
            assertEquals(bitmap, ArtworkCache.loadWith(again, 16) { key, _ -> key })
            assertEquals(bitmap, ArtworkCache.load(again, 16))
            // The second URL differs only in its s and t parameters, yet gets the same bitmap, and
            // the server saw one request.
            assertEquals(1, server.requestCount)
            assertEquals(again to 16, ArtworkCache.lookup(again))
        }
    }
}
