/*
 * Runs the app's hub in a child JVM against three local Python HTTP servers, one each for the
 * music server, Last.fm and ListenBrainz, and compares the lines the child prints. start writes
 * two three-second WAV songs into a temp music folder, launches the servers on ports found free
 * beforehand, and waits until each accepts connections. hub gets a Last.fm session through the
 * token and allow flow, then starts LoveAndAutoMixProbe with the job name, server URL and session,
 * pointing it at the servers through environment variables. The probe signs in, sets the
 * favourite-sync switches, does its one job, prints what the services hold and exits.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichmentAccounts
import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.api.enrich.EnrichmentEndpoints
import app.renlevo.android.model.ListenerSource
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.EnrichmentAccountStore
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.Assumptions.assumeTrue

/**
 * Loves and AutoMix through the hub of a child JVM whose environment points it at the music
 * server, Last.fm and ListenBrainz stand-ins, all knowing one album of two three-second songs.
 */
class LoveAndAutoMixTest {
    /**
     * Holds the music folder and a data-<job> directory for each job; stop deletes it all.
     */
    private val dir: File = Files.createTempDirectory("renlevo-love").toFile()
    /**
     * Each port comes from a socket bound to port 0 and closed at once. Index 0 is the music
     * server, 1 Last.fm and 2 ListenBrainz.
     */
    private val ports = List(3) { ServerSocket(0).use { it.localPort } }
    private val standIns = mutableListOf<Process>()
    private val lastFmUrl = "http://127.0.0.1:${ports[1]}/2.0/"

    @BeforeTest
    fun start() {
        // When python3 cannot run, the assumption skips each test instead of failing it.
        assumeTrue(runCatching { ProcessBuilder("python3", "--version").start().waitFor() == 0 }.getOrDefault(false), "python3 runs the stand-ins")
        val album = File(dir, "music/Ar/Al").apply { mkdirs() }
        listOf("01 One", "02 Two").forEach { name ->
            val pcm = ByteArray(8000 * 3 * 2) { i -> (sin(2 * PI * 440 * (i / 2) / 8000) * 8000).toInt().shr(8 * (i % 2)).toByte() }
            val format = AudioFormat(8000f, 16, 1, true, false)
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, pcm.size / 2L), AudioFileFormat.Type.WAVE, File(album, "$name.wav"))
        }
        val music = File(dir, "music").path
        listOf(
            listOf("stubs/subsonic_server.py", "--port", "${ports[0]}", "--user", "ann", "--password", "pw", "--music", music),
            listOf("stubs/lastfm_server.py", "--port", "${ports[1]}", "--music", music),
            listOf("stubs/listenbrainz_server.py", "--port", "${ports[2]}", "--token", "tok=ann", "--music", music),
        ).forEach { standIns += ProcessBuilder(listOf("python3") + it).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start() }
        // Tries a connection to each port every 50 ms, and start fails with check once a server
        // has not accepted within 10 seconds.
        ports.forEach { port ->
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline) { "stand-in on $port did not start" }
                Thread.sleep(50)
            }
        }
    }

    @AfterTest
    fun stop() {
        standIns.forEach { it.destroy() }
        dir.deleteRecursively()
    }

    /** Runs [job] in a child hub signed in to the server and linked to both services as "ann"; the lines it prints. */
    private fun hub(job: String): List<String> {
        // The Last.fm link as the approval page gives it: a token, "Allow", then the session.
        val lastFm = EnrichmentClient(OkHttpClient(), { EnrichmentAccounts() }, EnrichmentEndpoints(lastFmApiUrl = lastFmUrl, lastFmApiKey = "demokey", lastFmApiSecret = "demosecret"))
        val session = runBlocking {
            val token = lastFm.lastFmToken()
            val allow = FormBody.Builder().add("token", token).add("user", "ann").build()
            OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${ports[1]}/api/auth/allow").post(allow).build()).execute().close()
            // The session is only returned after the allow POST for ann; !! fails the test if none
            // comes back.
            lastFm.lastFmSession(token)!!.key
        }
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // Uses the test JVM's own java binary and classpath, so the child runs the same code. The
        // arguments are the job, the music server URL and the Last.fm session.
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LoveAndAutoMixProbe::class.java.name, job, "http://127.0.0.1:${ports[0]}", session)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        child.environment().apply {
            // A separate data directory per job keeps the jobs from sharing any saved state.
            put("RENLEVO_DATA_DIR", File(dir, "data-$job").path)
            put("RENLEVO_LASTFM_URL", lastFmUrl)
            put("RENLEVO_LASTFM_API_KEY", "demokey")
            put("RENLEVO_LASTFM_API_SECRET", "demosecret")
            put("RENLEVO_LISTENBRAINZ_URL", "http://127.0.0.1:${ports[2]}")
            put("RENLEVO_LISTENBRAINZ_LABS_URL", "http://127.0.0.1:${ports[2]}")
            // Removing DISPLAY starts the child with no X display set.
            remove("DISPLAY")
        }
        val process = child.start()
        // The hub's own "[scrobble] …" log lines are left out.
        val out = process.inputStream.bufferedReader().readLines().filterNot { it.startsWith("[") }
        process.waitFor(60, TimeUnit.SECONDS)
        return out
    }

    @Test
    fun aStarLovesTheSongOnlyWhereItsSyncSwitchIsOn() {
        // Last.fm's sync switch is off, so a star loves the song only on ListenBrainz.
        assertEquals(listOf("Last.fm []", "ListenBrainz [One]"), hub("star"))
    }

    @Test
    fun ctrlLLovesThePlayingSongOnEachLinkedService() {
        // Ctrl+L loves the playing song Two on both services, whatever the sync switches say.
        assertEquals(listOf("Last.fm [Two]", "ListenBrainz [Two]"), hub("love"))
    }

    @Test
    fun autoMixPlaysOnWithTheSimilarSongsAndEndsTheQueueWhenNoneAreNew() {
        // The AutoMix notice prints first, then One and Two play, and the queue ends once no
        // similar song is new.
        assertEquals(listOf("AutoMix on", "played [One, Two]", "queue ended"), hub("automix"))
    }
}

/** The child: the hub with its settings and shortcuts, doing one job; what the stand-ins then hold is printed. */
object LoveAndAutoMixProbe {
    @JvmStatic
    fun main(args: Array<String>): Unit = runBlocking {
        // Arguments in order: the job, the music server URL and the Last.fm session key.
        val (job, server, lastFmSession) = args
        SecretStore().save(ServerConfig(server, "ann", "pw"))
        // The ListenBrainz token tok is the one the ListenBrainz server was started to accept for
        // ann.
        EnrichmentAccountStore().update { EnrichmentAccounts("ann", lastFmSession, "ann", "tok") }
        val hub = AppState(CoroutineScope(SupervisorJob() + Dispatchers.Default))
        // Last.fm's "Sync favorites" switch off, ListenBrainz's on; the queue's end stops and clears.
        hub.settingsStore.update {
            it.copy(syncFavoritesWithLastFm = false, syncFavoritesWithListenBrainz = true, playback = it.playback.copy(stopAtEndOfQueue = true))
        }
        // Searches each title and keeps the exact title match; first throws if the server does not
        // return it.
        val (one, two) = listOf("One", "Two").map { title -> hub.client!!.search(title, 0, 0, 5).tracks.first { it.title == title } }
        val shortcuts = appShortcuts(hub, {}, {}, {}, {}, {})
        // Polls every 100 ms until the two services together hold expected loved songs or 10
        // seconds pass, then prints both lists either way.
        suspend fun printLoved(expected: Int) {
            val deadline = System.currentTimeMillis() + 10_000
            while (ListenerSource.entries.sumOf { hub.enrichment.lovedTracks(it).size } < expected && System.currentTimeMillis() < deadline) delay(100)
            println("Last.fm " + hub.enrichment.lovedTracks(ListenerSource.LASTFM).map { it.title })
            println("ListenBrainz " + hub.enrichment.lovedTracks(ListenerSource.LISTENBRAINZ).map { it.title })
        }
        when (job) {
            "star" -> {
                hub.libraryActions.setFavorite(one, true)
                printLoved(1)
            }
            "love" -> {
                hub.playback.startQueue(listOf(two))
                shortcuts.onCtrlL!!()
                printLoved(2)
            }
            "automix" -> {
                shortcuts.onCtrlShiftA!!()
                // Printed before playback starts, so this notice is the first line the parent
                // receives.
                println(hub.itemContext.notice.value?.message)
                hub.playback.startQueue(listOf(one))
                val played = mutableListOf<String>()
                val deadline = System.currentTimeMillis() + 40_000
                while (System.currentTimeMillis() < deadline) {
                    val state = hub.playback.playbackState.value
                    // A title is added only while playing and when it differs from the last one
                    // added, so each song counts once per stretch of play.
                    state.track?.title?.takeIf { state.isPlaying && it != played.lastOrNull() }?.let { played += it }
                    // Stops as soon as something has played and the queue is empty. Otherwise the
                    // 40-second deadline ends the loop.
                    if (played.isNotEmpty() && state.queue.isEmpty()) break
                    delay(100)
                }
                println("played $played")
                if (hub.playback.playbackState.value.queue.isEmpty()) println("queue ended")
            }
        }
        // Flushes, then exits the JVM outright, so the parent's readLines reaches end of stream
        // even while the hub's coroutines are still running.
        System.out.flush()
        exitProcess(0)
    }
}
