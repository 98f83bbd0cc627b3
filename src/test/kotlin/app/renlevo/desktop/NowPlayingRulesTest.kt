/*
 * Ties the now-playing rules to worked values: time labels and the seek-bar bubble, synced-lyric
 * line choice and rest progress, karaoke word timing, swipe and queue-drag outcomes, AutoEQ
 * import, the sleep timer, the equalizer hand-off to the audio engine, romanization and the
 * continue card's player choice. Most tests call plain functions with fixed numbers. The sleep
 * timer runs on an unconfined scope with a fixed clock so its state can be read at once. The
 * equalizer test points the controller at a reflective proxy that records what reaches the engine.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AutoEqPreset
import app.renlevo.android.model.EqualizerFilterType
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.KaraokeMode
import app.renlevo.android.model.KaraokeWordSpan
import app.renlevo.android.model.LyricCue
import app.renlevo.android.model.LyricCueLine
import app.renlevo.android.model.LyricLine
import app.renlevo.android.model.SeekBarMetrics
import app.renlevo.android.model.SelectionState
import app.renlevo.android.model.SwipeDecider
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.instrumentalProgress
import app.renlevo.android.model.karaokeWordSpans
import app.renlevo.desktop.player.AudioPlayer
import app.renlevo.desktop.player.PlaybackController
import app.renlevo.desktop.romanization.Romanizer
import app.renlevo.desktop.scenes.DurationFormatter
import app.renlevo.desktop.scenes.QueueDrag
import app.renlevo.desktop.scenes.activeLineIndex
import app.renlevo.desktop.scenes.karaokeWordAlpha
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NowPlayingRulesTest {

    @Test
    fun `the seek bar shows elapsed and remaining or total time and keeps its bubble inside`() {
        // 7_400 ms shows as 0:07, so fractions of a second are dropped, and an hour or more adds
        // an hours field.
        assertEquals("0:07", DurationFormatter.format(7_400))
        assertEquals("1:01:01", DurationFormatter.format(3_661_000))
        // Remaining is 123_000 − 260_000 = −137_000 ms, shown as -2:17. Total ignores the position
        // and shows 260 s as 4:20.
        assertEquals("-2:17", DurationFormatter.format(TimeDisplayMode.REMAINING.displayValue(123_000, 260_000)))
        assertEquals("4:20", DurationFormatter.format(TimeDisplayMode.TOTAL.displayValue(123_000, 260_000)))
        assertEquals(TimeDisplayMode.TOTAL, TimeDisplayMode.REMAINING.toggle())
        // Centred over the thumb in the middle, held at the edges near the ends.
        assertEquals(114f, SeekBarMetrics.bubbleOffset(0.5f, 300, 72f))
        assertEquals(0f, SeekBarMetrics.bubbleOffset(0.05f, 300, 72f))
        assertEquals(228f, SeekBarMetrics.bubbleOffset(1f, 300, 72f))
    }

    @Test
    fun `synced lines follow playback and rests show their progress`() {
        // The lines start at 500, 3_000, 6_000 and 12_000 ms.
        val lines = listOf(LyricLine(500, "A tone"), LyricLine(3_000, ""), LyricLine(6_000, "Held"), LyricLine(12_000, "End"))
        val starts = lines.map { it.startMs }
        // Before 500 no line is active (-1). A line's own start time selects it, and past the last
        // start the last line stays.
        assertEquals(-1, activeLineIndex(starts, 200))
        assertEquals(1, activeLineIndex(starts, 3_000))
        assertEquals(3, activeLineIndex(starts, 60_000))
        // A blank line is a rest until the next line; 4.5 s into a 3 s rest is done.
        assertEquals(0.5f, instrumentalProgress(lines, 1, 4_500))
        // A sung line followed by a 6 s gap counts as a rest too; one with a short gap does not.
        assertEquals(0.25f, instrumentalProgress(lines, 2, 7_500))
        assertNull(instrumentalProgress(lines, 0, 1_000))
        assertNull(instrumentalProgress(lines, 3, 13_000))
    }

    @Test
    fun `karaoke words share the line time by length or take their cues`() {
        // LINE_ONLY gives no word spans at all.
        assertNull(karaokeWordSpans("Hold the note", null, 10_000, 13_000, KaraokeMode.LINE_ONLY))
        // Without cues the 1_000 ms line splits by character count. Two 2-letter words get 500 ms
        // each, and start and end are character offsets that skip the space.
        val shared = karaokeWordSpans("ab cd", null, 1_000, 2_000, KaraokeMode.WORD_BY_WORD)!!
        assertEquals(listOf(KaraokeWordSpan(0, 2, 1_000, 1_500), KaraokeWordSpan(3, 5, 1_500, 2_000)), shared)
        // The cue times 3_000, 3_600 and 4_100 become the starts of the three words.
        val cue = LyricCueLine(0, 3_000, 5_000, "Steady and clear", listOf(LyricCue(3_000, value = "Steady"), LyricCue(3_600, value = "and"), LyricCue(4_100, value = "clear")))
        val cued = karaokeWordSpans("Steady and clear", cue, 3_000, 6_500, KaraokeMode.WORD_BY_WORD)!!
        assertEquals(listOf(0 to 6, 7 to 10, 11 to 16), cued.map { it.start to it.end })
        // A word without an end runs until the next word: halfway through "Steady" is 0.675.
        assertEquals(0.675f, karaokeWordAlpha(cued, 0, 5_000, 3_300), 0.001f)
        // The last word is fully lit at 5_000, the end time of the cue line.
        assertEquals(1f, karaokeWordAlpha(cued, 2, 5_000, 5_000))
    }

    @Test
    fun `a released swipe goes by its projected end and not against the drag`() {
        // With 300 as the last argument, projections of −200 and 180 decide a swipe while −120
        // does not. The sign of the result follows the direction.
        val h = SwipeDecider.SwipeDirection.HORIZONTAL
        assertEquals(-1, SwipeDecider.decide(-40f, -200f, h, 300f))
        assertEquals(1, SwipeDecider.decide(160f, 180f, h, 300f))
        assertEquals(0, SwipeDecider.decide(-100f, -120f, h, 300f))
        // A −400 projection against a +40 drag gives 0.
        assertEquals(0, SwipeDecider.decide(40f, -400f, h, 300f))
    }

    @Test
    fun `a dragged queue row lands by rows passed and stays among the upcoming tracks`() {
        // A −150 px move with 48 px rows passes about 3.1 rows, so row 7 lands on 4, while 20 px
        // passes no row.
        assertEquals(4, QueueDrag.targetIndex(7, -150f, 48f, first = 3, last = 9))
        assertEquals(7, QueueDrag.targetIndex(7, 20f, 48f, first = 3, last = 9))
        // Long moves are held to first = 3 and last = 9.
        assertEquals(3, QueueDrag.targetIndex(7, -1_000f, 48f, first = 3, last = 9))
        assertEquals(9, QueueDrag.targetIndex(7, 400f, 48f, first = 3, last = 9))
    }

    @Test
    fun `AutoEQ parametric and graphic presets import, with their errors`() {
        val parsed = AutoEqPreset.parse(
            """
            Preamp: -6.2 dB
            Filter 1: ON LSC Fc 105 Hz Gain 5.5 dB Q 0.70
            Filter 2: ON PK Fc 2500 Hz Gain -3.1 dB Q 2.00
            Filter 3: OFF PK Fc 4000 Hz Gain 9.0 dB Q 1.00
            Filter 4: ON HSC Fc 10000 Hz Gain 14.0 dB Q 0.70
            """.trimIndent(),
        )
        val settings = assertIs<AutoEqPreset.Result.Parsed>(parsed).settings
        assertTrue(settings.enabled && settings.parametric)
        assertEquals(-6.2f, settings.preampDb)
        // Filter 3 is OFF and is skipped, so only three filters fill the first bands.
        assertEquals(listOf(EqualizerFilterType.LOW_SHELF, EqualizerFilterType.PEAKING, EqualizerFilterType.HIGH_SHELF), settings.types.take(3))
        // The 14 dB high shelf arrives as 12. The fourth band keeps 0 dB and 250 Hz because no
        // filter filled it.
        assertEquals(listOf(5.5f, -3.1f, 12f, 0f), settings.customBandsDb.take(4))
        assertEquals(listOf(105f, 2500f, 10000f, 250f), settings.frequencies.take(4))
        assertIs<AutoEqPreset.Result.Failed>(AutoEqPreset.parse("just some text"))
        // Eleven enabled filters are more than the ten that fit, so parsing fails with a message
        // giving both counts.
        val eleven = (1..11).joinToString("\n") { "Filter $it: ON PK Fc ${it * 100} Hz Gain 1.0 dB Q 1.0" }
        assertEquals("The preset has 11 filters; at most 10 can be imported.", (AutoEqPreset.parse(eleven) as AutoEqPreset.Result.Failed).message)
        // The graphic points are spread over the bands, which gives 2.0 at band 2 and about −0.667
        // at band 4.
        val graphic = assertIs<AutoEqPreset.Result.Parsed>(AutoEqPreset.parse("GraphicEQ: 20 4.0; 125 2.0; 1000 -2.0; 20000 -2.0")).settings
        assertEquals(2.0f, graphic.customBandsDb[2], 0.01f)
        assertEquals(-0.667f, graphic.customBandsDb[4], 0.01f)
        // The preamp is the negated highest band, so preamp plus that band comes to 0 dB.
        assertEquals(-graphic.customBandsDb.max(), graphic.preampDb)
    }

    @Test
    fun `the sleep timer runs for minutes or to the track's end, one at a time`() {
        // Unconfined runs launched work on the calling thread until it first suspends, so each
        // state change is visible on the next line.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val armed = MutableStateFlow(false)
        var waited = 0
        // armed stands for the player's end-of-track flag: the two lambdas set and clear it, and
        // the clock is handed it to read. The last lambda fixes the time at 1_000 ms.
        val clock = SleepTimerClock(scope, { armed.value = true }, { armed.value = false }, armed) { 1_000L }
        // A 15-minute timer ends at 1_000 + 900_000 ms. It leaves the end-of-track flag cleared
        // and calls its callback once.
        clock.start(15) { waited++ }
        assertEquals(1_000L + 15 * 60_000L, clock.endsAt.value)
        assertTrue(clock.active.value && !armed.value && waited == 1)
        // Switching to end of track arms the flag and drops the end time.
        clock.startEndOfTrack()
        assertTrue(armed.value && clock.active.value)
        assertNull(clock.endsAt.value)
        // The player fires at the end of the track and disarms itself.
        armed.value = false
        // Clearing armed from outside ends the timer, because active follows that flag.
        assertFalse(clock.active.value)
        clock.start(5) {}
        // cancel clears both active and the end time of a running minute timer.
        clock.cancel()
        assertFalse(clock.active.value)
        assertNull(clock.endsAt.value)
        scope.cancel()
    }

    @Test
    fun `the equalizer reaches the engine through the controller`() {
        val calls = mutableListOf<List<Any?>>()
        // A proxy handler that returns null for a primitive return type throws
        // NullPointerException, so each primitive gets a zero. Only the arguments of setEqualizer
        // are kept.
        val engine = Proxy.newProxyInstance(AudioPlayer::class.java.classLoader, arrayOf(AudioPlayer::class.java)) { _, method, args ->
            if (method.name == "setEqualizer") calls += args.toList()
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                java.lang.Long.TYPE -> 0L
                java.lang.Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        } as AudioPlayer
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // engineFactory hands the controller the proxy in place of a real engine.
        val controller = PlaybackController(scope, { "" }, engineFactory = { engine })
        controller.setEqualizer(EqualizerSettings(enabled = true, preset = app.renlevo.android.model.EqualizerPreset.ROCK, preampDb = -3f))
        // The engine gets exactly one call with enabled, the preset's gains and the preamp, in
        // that order.
        assertEquals(listOf<Any?>(true, app.renlevo.android.model.EqualizerPreset.ROCK.gains(), -3f), calls.single())
        scope.cancel()
    }

    @Test
    fun `lyrics in kana, Hangul and Cyrillic get a Latin second line`() {
        val romanized = Romanizer.romanize(listOf("きょうは ちょっと", "サッカー", "안녕하세요", "Один голос", "Just Latin", "中文", "Just  Latin"))
        assertEquals("kyouha chotto", romanized[0])
        // In katakana the long-vowel mark repeats the vowel and the small tsu doubles the next
        // consonant, giving sakkaa.
        assertEquals("sakkaa", romanized[1])
        assertEquals("annyeonghaseyo", romanized[2])
        assertEquals("Odin golos", romanized[3])
        assertFalse(4 in romanized || 5 in romanized || 6 in romanized)
    }

    @Test
    fun `the continue card shows another player, not this one`() {
        // Each entry uses the same string for both player fields and sits at position 4_000.
        fun entry(player: String) = SelectionState(Track("t1", "Four Forty"), "demo", 0, player, player, 4_000, "playing")
        val own = setOf("RenleVo", "http://127.0.0.1:4533")
        // An entry whose player is in own describes this app, so it is skipped and the result is
        // null.
        assertNull(app.renlevo.desktop.PlayQueueSync.otherPlayer(listOf(entry("http://127.0.0.1:4533")), own))
        // With one own entry and one other, the other comes back with its name and position.
        val other = app.renlevo.desktop.PlayQueueSync.otherPlayer(listOf(entry("RenleVo"), entry("iPhone")), own)!!
        assertEquals("iPhone" to 4_000L, other.deviceName to other.position)
    }
}
