/*
 * Tests linking Last.fm and ListenBrainz accounts through AccountLinker, with every
 * EnrichmentClient endpoint pointed at one MockWebServer. Linked accounts are saved to a temp
 * file. Responses are queued with enqueue and served in order, and takeRequest reads the recorded
 * requests back in that same order. The browser opener only records the URLs it is handed.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.api.enrich.EnrichmentEndpoints
import app.renlevo.desktop.data.EnrichmentAccountStore
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class EnrichmentLinkTest {
    private val server = MockWebServer().apply { start() }
    private val accounts = EnrichmentAccountStore(Files.createTempDirectory("accounts").resolve("accounts.json"))
    /**
     * URLs the linker asked to open in the browser. The opener returns true as if the browser had
     * opened.
     */
    private val opened = mutableListOf<String>()

    @AfterTest
    fun stop() = server.shutdown()

    /**
     * A null key builds endpoints without the app's Last.fm key, for the unavailable case.
     */
    private fun linker(key: String? = "key"): Pair<AccountLinker, EnrichmentClient> {
        val endpoints = EnrichmentEndpoints(
            lastFmApiUrl = server.url("/2.0/").toString(),
            lastFmAuthUrl = server.url("/api/auth/").toString(),
            listenBrainzApiUrl = server.url("/").toString(),
            lastFmApiKey = key,
            lastFmApiSecret = "secret",
        )
        // The client reads accounts.current each time the lambda runs, so whatever the linker
        // saves is what later calls see.
        val client = EnrichmentClient(OkHttpClient(), { accounts.current }, endpoints)
        return AccountLinker(accounts, client, { opened += it; true }) to client
    }

    @Test
    fun lastFmSignatureSortsTheParametersAndLeavesOutTheFormat() {
        val params = mapOf("token" to "tok123", "method" to "auth.getSession", "api_key" to "key", "format" to "json")
        // The first parameter set is the one the session request carries, so this digest shows up
        // again as that request's api_sig.
        assertEquals("c1cf13e36d142e64b6e0c9348ab6c960", EnrichmentClient.lastFmSignature(params, "secret"))
        val love = mapOf("track" to "Hoppípolla", "artist" to "Sigur Rós", "method" to "track.love", "sk" to "sk1", "api_key" to "key")
        assertEquals("5a587cf7e18dcc78437a6a27b2cb31b4", EnrichmentClient.lastFmSignature(love, "secret"))
    }

    @Test
    fun lastFmLinksAfterTheUserApprovesInTheBrowser() = runBlocking {
        val (link, _) = linker()
        // One queued answer per request: this one serves the token call that startLastFmAuth
        // makes.
        server.enqueue(MockResponse().setBody("""{"token":"tok123"}"""))
        assertTrue(link.startLastFmAuth())
        val tokenRequest = server.takeRequest().requestUrl!!
        assertEquals("auth.getToken", tokenRequest.queryParameter("method"))
        // Only the length is checked: 32 characters, like the fixed digests.
        assertEquals(32, tokenRequest.queryParameter("api_sig")!!.length)
        assertEquals(server.url("/api/auth/?api_key=key&token=tok123").toString(), opened.single())

        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":14,"message":"Unauthorized Token"}"""))
        // A 403 before the user has approved gives false and keeps the token pending for another
        // try.
        assertEquals(false, link.finishLastFmAuth())
        // Drops the rejected request, so the next takeRequest reads the session call.
        server.takeRequest()
        server.enqueue(MockResponse().setBody("""{"session":{"name":"ann","key":"sk1","subscriber":0}}"""))
        assertEquals(true, link.finishLastFmAuth())
        val session = server.takeRequest().requestUrl!!
        assertEquals("tok123", session.queryParameter("token"))
        assertEquals("c1cf13e36d142e64b6e0c9348ab6c960", session.queryParameter("api_sig"))
        assertEquals("ann" to "sk1", accounts.current.lastFmUsername to accounts.current.lastFmSessionKey)
        // Once the session is stored nothing is pending, so a further finish returns null.
        assertNull(link.finishLastFmAuth())

        link.disconnectLastFm()
        assertNull(accounts.current.lastFmSessionKey)
    }

    @Test
    fun withoutTheAppsKeyLastFmSaysItIsUnavailable() = runBlocking {
        val (link, client) = linker(key = null)
        // Without a key the start fails at once, and the pending message names the environment
        // variable.
        assertFalse(link.startLastFmAuth())
        assertTrue(link.pendingMessage.value!!.contains("RENLEVO_LASTFM_API_KEY"))
        // similarTracks also gives null without the key. A requestCount of 0 shows that no call
        // reached the server.
        assertNull(client.similarTracks("Ar", "Song", 10))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun listenBrainzLinksWithAValidTokenOnly() = runBlocking {
        val (link, _) = linker()
        server.enqueue(MockResponse().setBody("""{"code":200,"message":"Token invalid.","valid":false}"""))
        assertEquals("ListenBrainz did not accept that token.", link.connectListenBrainz("bad"))
        server.enqueue(MockResponse().setBody("""{"code":200,"message":"Token valid.","valid":true,"user_name":"ann"}"""))
        // The token is trimmed before use, and null means the account linked.
        assertNull(link.connectListenBrainz(" good "))
        // Discards the request made for the rejected token.
        server.takeRequest()
        // The accepted token travels in the Authorization header after the word Token.
        assertEquals("Token good", server.takeRequest().getHeader("Authorization"))
        assertEquals("ann" to "good", accounts.current.listenBrainzUsername to accounts.current.listenBrainzToken)
    }
}
