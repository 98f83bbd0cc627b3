/*
 * Drives AppState end to end against a MockWebServer whose dispatcher answers every path. It
 * records each request in a queue, and setting `failure` turns every answer into a Subsonic error
 * with that code. The tests cover signing in, the saved queue, switching saved servers, folder
 * scoping, offline mode and an alternate home address, polling state flows until they settle. The
 * data files are deleted before and after each test and every AppState created is released, so no
 * test sees another's servers, settings or queue; offline mode is also reset at the end.
 */
package app.renlevo.desktop

import app.renlevo.android.api.AppMode
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.scenes.ConnectionState
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ConnectingTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the others; stop() cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val server = MockWebServer()
    /**
     * The dispatcher thread adds requests and the test thread takes them with a timeout, hence a
     * blocking queue.
     */
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Removed from the data directory before and after each test.
     */
    private val files = listOf("servers.json", "settings.json", "queue.json")
    /**
     * Every AppState made by hub(), so stop() can release its playback.
     */
    private val hubs = mutableListOf<AppState>()

    /** What the server answers ping and the other calls with; null: ok. */
    @Volatile
    private var failure: Int? = null

    @BeforeTest
    fun start() {
        files.forEach { Files.deleteIfExists(DataDirectories.dataDir().resolve(it)) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // Payloads for the paths the tests read; any other path gets a bare ok.
                val payload = when (request.requestUrl!!.encodedPath) {
                    "/rest/tokenInfo" -> ""","tokenInfo":{"username":"ann"}"""
                    "/rest/getMusicFolders" -> ""","musicFolders":{"musicFolder":[{"id":1,"name":"Rock"},{"id":2,"name":"Jazz"}]}"""
                    "/rest/getPlayQueue" -> ""","playQueue":{"current":"t2","position":1500,"changedBy":"RenleVo","entry":[{"id":"t1","title":"One"},{"id":"t2","title":"Two"}]}"""
                    else -> ""
                }
                // When failure is set, every path, ping included, gets the failed status with that
                // code.
                val body = failure?.let { """{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":$it,"message":"Wrong username or password"}}}""" }
                    ?: """{"subsonic-response":{"status":"ok","version":"1.16.1"$payload}}"""
                return MockResponse().setBody(body)
            }
        }
        server.start()
    }

    @AfterTest
    fun stop() {
        hubs.forEach { it.playback.release() }
        scope.cancel()
        server.shutdown()
        AppMode.setOfflineMode(false)
        files.forEach { Files.deleteIfExists(DataDirectories.dataDir().resolve(it)) }
    }

    private fun hub() = AppState(scope).also { hubs += it }

    /**
     * The trailing slash is trimmed so the value compares equal to the stored base URL.
     */
    private val url get() = server.url("/").toString().trimEnd('/')

    /** An address where nothing listens. */
    private fun deadUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    /**
     * Skips requests for other paths until one matches; fails if no request at all arrives within
     * 5 seconds.
     */
    private fun next(path: String): RecordedRequest {
        while (true) {
            val request = assertNotNull(requests.poll(5, TimeUnit.SECONDS), "no $path request")
            if (request.requestUrl!!.encodedPath == path) return request
        }
    }

    /**
     * Polls every 20 ms and fails after 10 seconds.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(10_000) { while (!what()) delay(20) }

    /** Signs in with [form] and waits for the outcome. */
    private suspend fun AppState.signIn(form: PairingFormState) {
        // The wait ends only once the error or the config differs from before, so a sign-in whose
        // outcome repeats the last one would time out.
        val before = pairingError to serverConfig.value
        connect(form)
        until { !connecting.value && (pairingError to serverConfig.value) != before }
    }

    @Test
    fun signInSendsTheChosenCredentialAndTellsWhyItFailed() = runBlocking {
        val hub = hub()
        // Password mode with a stray space, refused: the server's text, the hint, the attempt.
        failure = 40
        hub.signIn(PairingFormState(serverUrl = url, username = "ann", password = "pw "))
        assertEquals("ann", next("/rest/ping").param("u"))
        val message = assertNotNull(hub.pairingError)
        // The message joins the server's text, the whitespace hint and the code.
        assertTrue(message.startsWith("Wrong username or password The password starts or ends with a space"), message)
        assertTrue(message.endsWith("(error 40)."), message)
        assertNull(hub.serverConfig.value)
        // API-key mode on a server that refuses the mechanism: the API-key message.
        failure = 42
        hub.signIn(PairingFormState(serverUrl = url, useApiKey = true, apiKey = "k1"))
        assertTrue(hub.pairingError!!.startsWith("This server does not accept API keys."), hub.pairingError)
        // API-key mode accepted: only the key is sent and the user name is read back.
        failure = null
        // Cleared so next() sees only this sign-in's requests.
        requests.clear()
        // The URL lacks its scheme and the key has spaces; both are expected to be normalised.
        hub.signIn(PairingFormState(serverUrl = url.removePrefix("http://"), useApiKey = true, apiKey = " k1 "))
        val ping = next("/rest/ping")
        // Only the key is sent, with no user name parameter.
        assertEquals("k1" to null, ping.param("apiKey") to ping.param("u"))
        next("/rest/tokenInfo")
        assertNull(hub.pairingError)
        // The user name comes from tokenInfo, and the key is stored with an "apikey:" prefix.
        assertEquals(ServerConfig(url, "ann", "apikey:k1"), hub.serverConfig.value)
        assertEquals(url, hub.settingsStore.current.lastServerUrl)
    }

    @Test
    fun signingInOffersTheQueueSavedOnTheServerAtOnce() = runBlocking {
        val hub = hub()
        hub.signIn(PairingFormState(serverUrl = url, username = "ann", password = "pw"))
        // The queue from getPlayQueue is offered without any further action from the test.
        until { hub.playQueueSync.savedQueue.value != null }
        assertEquals("Two", hub.playQueueSync.savedQueue.value!!.tracks[1].title)
    }

    @Test
    fun savedServersSwitchAndTheLastOneReconnectsAtStart() = runBlocking {
        val first = ServerConfig(url, "ann", "pw")
        // Stored before the hub is created, so the hub starts already signed in to it.
        SecretStore().save(first)
        val hub = hub()
        assertEquals(first, hub.serverConfig.value)
        hub.saveCurrentServer()
        val saved = hub.savedServers.value.single()
        // The display name defaults to the server's host.
        assertEquals("localhost" to "ann", saved.displayName to saved.username)
        // The new name is trimmed before being stored.
        hub.renameSavedServer(saved, " Home ")
        assertEquals(listOf("Home"), SecretStore().savedServers().map { it.displayName })

        // A server that can't be reached: the error, and the session stays.
        val gone = saved.copy(displayName = "Gone", config = ServerConfig(deadUrl(), "ann", "pw"))
        SecretStore().saveServer(gone)
        hub.switchToSavedServer(gone)
        until { hub.switchError.value != null }
        // The failed switch leaves the current config in place.
        assertEquals(first, hub.serverConfig.value)
        hub.clearSwitchError()

        // The same server under another name: ping, the new session's folders, Home; kept for the next start.
        val other = saved.copy(displayName = "Other", config = ServerConfig(url.replace("localhost", "127.0.0.1"), "ann", "pw"))
        // Going to Settings first makes the return to Home observable.
        hub.navigate(SidebarItem.SETTINGS)
        requests.clear()
        hub.switchToSavedServer(other)
        until { !hub.connecting.value && hub.serverConfig.value == other.config }
        next("/rest/ping")
        next("/rest/getMusicFolders")
        assertNull(hub.switchError.value)
        assertEquals(SidebarItem.HOME, hub.destination.value)
        // The new current server is persisted asynchronously, hence the poll; a fresh hub then
        // starts with it.
        until { SecretStore().current() == other.config }
        assertEquals(other.config, hub().serverConfig.value)
        hub.removeSavedServer(gone)
        // Removing "Gone" leaves only the renamed server.
        assertEquals(listOf("Home"), hub.savedServers.value.map { it.displayName })
    }

    @Test
    fun theChosenMusicFoldersScopeRequests() = runBlocking {
        SecretStore().save(ServerConfig(url, "ann", "pw"))
        val hub = hub()
        // Waits until getMusicFolders has delivered both folders.
        until { hub.serverSession.musicFolders.value.size == 2 }
        // Toggling folder 2 alone selects only it.
        hub.toggleLibrary("2")
        assertEquals(listOf("2"), hub.musicFolderIds())
        requests.clear()
        hub.client!!.search("tide", folderIds = hub.musicFolderIds())
        assertEquals(listOf("2"), next("/rest/search3").requestUrl!!.queryParameterValues("musicFolderId"))
        // Both folders chosen is all of them: no folder parameter at all.
        hub.toggleLibrary("1")
        // Selecting both folders is stored as an empty list, meaning all of them.
        assertEquals(emptyList(), hub.settingsStore.current.selectedLibraryIds)
        hub.client!!.search("tide", folderIds = hub.musicFolderIds())
        assertEquals(emptyList(), next("/rest/search3").requestUrl!!.queryParameterValues("musicFolderId"))
        // A folder the server does not list (another server's) scopes nothing.
        hub.settingsStore.update { it.copy(selectedLibraryIds = listOf("9")) }
        assertEquals(emptyList(), hub.musicFolderIds())
    }

    @Test
    fun offlineModeSendsNothingAndLeavingItRefreshes() = runBlocking {
        SecretStore().save(ServerConfig(url, "ann", "pw"))
        val hub = hub()
        // The hub connects on start and loads the folders.
        next("/rest/getMusicFolders")
        hub.settingsStore.update { it.copy(offlineOnly = true) }
        until { AppMode.isOffline() }
        until { hub.itemContext.notice.value?.message?.startsWith("Offline mode") == true }
        requests.clear()
        // In offline mode the client fails at once, and nothing reaches the server within 300 ms.
        assertTrue(runCatching { hub.client!!.ping() }.isFailure)
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS))
        hub.settingsStore.update { it.copy(offlineOnly = false) }
        // Leaving offline mode loads the folders again.
        next("/rest/getMusicFolders")
        assertTrue(!AppMode.isOffline())
    }

    @Test
    fun theHomeAddressIsUsedWhileItAnswers() = runBlocking {
        val hub = hub()
        // At home: the primary address is out of reach, the home one answers and carries the requests.
        val dead = deadUrl()
        hub.signIn(PairingFormState(serverUrl = dead, username = "ann", password = "pw", alternateUrl = url))
        assertNull(hub.pairingError)
        // The stored config keeps the primary address while the client uses the alternate one.
        assertEquals(dead to url, hub.serverConfig.value!!.baseUrl to hub.client!!.baseUrl)
        assertEquals(ConnectionState.CONNECTED, hub.homeAddressState.value)
        // Away: the home address does not answer, the primary does.
        hub.signIn(PairingFormState(serverUrl = url, username = "ann", password = "pw", alternateUrl = dead))
        assertEquals(url, hub.client!!.baseUrl)
        assertEquals(ConnectionState.UNREACHABLE, hub.homeAddressState.value)
    }
}
