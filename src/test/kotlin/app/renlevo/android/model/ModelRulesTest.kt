/*
 * Checks pure model rules against small inline fixtures, asserting only on returned values. Areas
 * covered are track info sections, settings search, equalizer gains, the time display, offline
 * library aggregation, sync planning, playlist duplicate splitting, the listening-based shelf and
 * home section mapping. Only the tracker test carries state across calls, and that state lives in
 * its own TrackTracker instance. The shelf test runs inside runBlocking because its history and
 * similar-track sources are suspend functions.
 */
package app.renlevo.android.model

import app.renlevo.android.model.settings.Platform
import app.renlevo.android.model.settings.SettingCategory
import app.renlevo.android.model.settings.SettingsCatalog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ModelRulesTest {
    /**
     * Starts from a Track whose title is "T" plus the id, then applies each change in order
     * through fold, so a later copy overrides an earlier one; with no changes the bare track comes
     * back.
     */
    private fun track(id: String, vararg changes: (Track) -> Track) =
        changes.fold(Track(id = id, title = "T$id")) { t, change -> change(t) }

    @Test
    fun trackInfoDropsEmptySectionsAndFormatsValues() {
        // The fixture mixes filled fields with a zero bitDepth, checking that a zero value yields
        // no row, while size 1536 bytes and duration 125 seconds check unit formatting.
        val t = Track(
            id = "1", title = "Song", trackNumber = 7, discNumber = 2, genres = listOf("Rock", "Pop"),
            duration = 125, comment = "Live take", bitDepth = 0, size = 1536, starredAt = "x",
            replayGainTrackDb = -6.5f, contributors = listOf(RoleCredit("Composer", "Bach")),
        )
        // downloaded = false is what feeds the ON_THIS_DEVICE section, expected to read "No".
        val sections = TrackInfoBuilder.buildSections(t, downloaded = false)
        // Only sections with at least one entry appear, in this fixed order; the comment gets a
        // section of its own.
        assertEquals(
            listOf(SectionType.TRACK, SectionType.COMMENT, SectionType.FILE, SectionType.REPLAY_GAIN, SectionType.ON_THIS_DEVICE),
            sections.map { it.type },
        )
        // Rows are keyed by field across all sections, so the checks below don't depend on which
        // section holds a field.
        val rows = sections.flatMap { it.entries }.associate { it.field to it.value }
        // Track and disc number merge into one row: 7 with disc 2 gives "7 (disc 2)".
        assertEquals("7 (disc 2)", rows[TagField.TRACK])
        assertEquals("Rock, Pop", rows[TagField.GENRES])
        // 125 seconds is 2 minutes and 5 seconds, shown as "2:05" with a zero-padded second.
        assertEquals("2:05", rows[TagField.DURATION])
        assertEquals("Bach", rows[TagField.COMPOSER])
        // 1536 / 1024 = 1.5, so the size reads "1.5 KB".
        assertEquals("1.5 KB", rows[TagField.SIZE])
        // The replay gain is shown with two decimals and its unit: -6.5 becomes "-6.50 dB".
        assertEquals("-6.50 dB", rows[TagField.TRACK_GAIN])
        assertEquals("No", rows[TagField.DOWNLOADED])
        // A bit depth of 0 produces no row at all rather than a "0" value.
        assertFalse(TagField.BIT_DEPTH in rows)
        // The lone comment entry is expected to span the full width.
        assertTrue(sections.single { it.type == SectionType.COMMENT }.entries.single().fullWidth)
    }

    @Test
    fun settingsSearchKeepsToThePlatformAndItsCategories() {
        // On desktop the "stream quality" query finds the plain setting, but not its WiFi variant.
        val desktop = SettingsCatalog.search("stream quality", Platform.DESKTOP).map { it.label }
        assertTrue("Stream quality" in desktop)
        assertFalse("Stream quality on WiFi" in desktop)
        // A query of only spaces returns nothing.
        assertTrue(SettingsCatalog.search("   ", Platform.DESKTOP).isEmpty())
        // No result from the ANDROID_AUTO category is expected on desktop, even for a query naming
        // it.
        assertTrue(SettingsCatalog.search("android auto", Platform.DESKTOP).none { it.category == SettingCategory.ANDROID_AUTO })
        // With includeAdvanced = false, no advanced setting may appear among the results.
        val advanced = SettingsCatalog.search("now playing artwork", Platform.PHONE, includeAdvanced = false)
        assertTrue(advanced.none { it.advanced })
        // labelOf supplies category labels from the caller; even with CAST relabelled, a "cast"
        // query still returns results.
        assertTrue(SettingsCatalog.search("cast", Platform.DESKTOP, labelOf = { if (it == SettingCategory.CAST) "Play on" else it.name }).isNotEmpty())
    }

    @Test
    fun equalizerGainsFollowThePresetAndTheParametricBands() {
        // The CUSTOM preset with bands 0 to 9 dB is expected to return those ten values unchanged.
        val custom = EqualizerSettings(enabled = true, preset = EqualizerPreset.CUSTOM, customBandsDb = List(10) { it.toFloat() })
        assertEquals(custom.customBandsDb, custom.computeBandGains())
        // An enabled equalizer applies both in and out of the car zone until offInCar is set.
        assertTrue(custom.isEnabledFor(inCarZone = false))
        assertTrue(custom.isEnabledFor(inCarZone = true))
        assertFalse(custom.copy(offInCar = true).isEnabledFor(inCarZone = true))
        // Parametric setup: band one is a low shelf at 100 Hz asking for 30 dB, and the other nine
        // are peaking filters at 0 dB on the ISO frequencies.
        val shelf = EqualizerSettings(
            preset = EqualizerPreset.CUSTOM,
            customBandsDb = listOf(30f) + List(9) { 0f },
            parametric = true,
            types = listOf(EqualizerFilterType.LOW_SHELF) + List(9) { EqualizerFilterType.PEAKING },
            frequencies = listOf(100f) + EqualizerSettings.ISO_BANDS.drop(1).map { it.toFloat() },
        )
        val gains = shelf.computeBandGains()
        // The 30 dB request is expected to come out as 12 at the first band.
        assertEquals(12f, gains.first())
        // The shelf's effect must fall below 1 dB by the last band.
        assertTrue(gains.last() < 1f)
        // A key list shorter than ten falls back to the defaults, while a full list of ten keys is
        // taken as given.
        assertEquals(EqualizerFilterType.defaults(), EqualizerFilterType.fromKeys(listOf("peaking")))
        assertEquals(EqualizerFilterType.LOW_PASS, EqualizerFilterType.fromKeys(List(10) { "low_pass" }).first())
    }

    @Test
    fun timeDisplayToggles() {
        // Parsing trims the text, so " total " gives TOTAL, and null falls back to REMAINING.
        assertEquals(TimeDisplayMode.TOTAL, TimeDisplayMode.parse(" total "))
        assertEquals(TimeDisplayMode.REMAINING, TimeDisplayMode.parse(null))
        assertEquals(TimeDisplayMode.TOTAL, TimeDisplayMode.REMAINING.toggle())
        // Remaining time is position minus duration: 123000 - 260000 = -137000.
        assertEquals(-137_000L, TimeDisplayMode.REMAINING.displayValue(123_000, 260_000))
        // A position past the duration gives 0 rather than a positive value.
        assertEquals(0L, TimeDisplayMode.REMAINING.displayValue(300_000, 260_000))
    }

    @Test
    fun downloadedLibraryIsGroupedIntoArtistsAlbumsAndGenres() {
        // Tracks 1 and 2 share album B by the same artist; track 3 is album A, known only through
        // its album artist.
        val tracks = listOf(
            track("1", { it.copy(album = "B", albumId = "b", artist = "Ann", year = 2001, trackNumber = 2, genre = "Rock") }),
            track("2", { it.copy(album = "B", albumId = "b", artist = "Ann", trackNumber = 1, starredAt = "x") }),
            track("3", { it.copy(album = "A", albumId = "a", albumArtist = "Bob", albumArtistId = "bob", year = 1999, genre = "Rock") }),
        )
        // Plain album building orders by name, A before B.
        assertEquals(listOf("A", "B"), LibraryAggregator.buildAlbums(tracks).map { it.name })
        // NEWEST puts B (year 2001 from track 1) before A (1999).
        assertEquals(listOf("B", "A"), LibraryAggregator.buildAlbumsSorted(tracks, AlbumCategory.NEWEST, 5).map { it.name })
        // Within album b, tracks follow trackNumber, so track 2 (number 1) comes before track 1
        // (number 2).
        assertEquals(listOf("2", "1"), LibraryAggregator.buildAlbumWithTracks(tracks, "b")!!.tracks.map { it.id })
        // Both the track artist and the album artist of track 3 become artists.
        assertEquals(listOf("Ann", "Bob"), LibraryAggregator.buildArtists(tracks).map { it.name })
        // The artist is found by albumArtistId, and only the album credited to it is listed.
        assertEquals("A", LibraryAggregator.buildArtistWithAlbums(tracks, "bob", emptyMap())!!.albums.single().name)
        // The two Rock tracks form the only genre; track 2 has no genre and is left out.
        assertEquals(2, LibraryAggregator.buildGenres(tracks).single().songCount)
        // Only track 2, the one with starredAt set, appears among the tracks.
        assertEquals(listOf("2"), LibraryAggregator.buildSearchResults(tracks).tracks.map { it.id })
    }

    @Test
    fun syncPlanFollowsTitleAndPositionChanges() {
        val tracker = TrackTracker()
        // Before setActive, any update asks for a full load.
        assertTrue(tracker.applyUpdate("a", 1).fullLoad)
        tracker.setActive(true)
        // Once active with no track set, an update with position 0 is expected to need nothing.
        tracker.setTrack(null, 0, locked = false)
        assertTrue(tracker.applyUpdate("a", 0).isEmpty)
        // A title change to "b" at position 5 plans a sync of the RECENT, FREQUENT and STARRED
        // sections.
        val plan = tracker.applyUpdate("b", 5)
        assertEquals(listOf(AlbumCategory.RECENT, AlbumCategory.FREQUENT, AlbumCategory.STARRED), SyncPlanner.sectionsFor(plan))
        // Repeating the same title and position gives an empty plan, since the tracker remembers
        // the last one.
        assertTrue(tracker.applyUpdate("b", 5).isEmpty)
    }

    @Test
    fun playlistAddSplitsDuplicatesFromFreshSongs() {
        // Candidates are checked against existing songs one by one: "b" is a duplicate, and both
        // copies of "a" stay fresh without being collapsed.
        val split = PlaylistSplitter.split(listOf("a", "b", "a"), listOf("b"))
        assertEquals(listOf("b"), split.duplicates)
        assertEquals(listOf("a", "a"), split.fresh)
        assertTrue(split.hasDuplicates)
        // hasNoFresh holds when every candidate is already present.
        assertTrue(PlaylistSplitter.split(listOf("b"), listOf("b")).hasNoFresh)
    }

    @Test
    fun becauseYouListenedShelfPicksTheMostPlayedNamedSeed() = runBlocking {
        // s1 has more plays (50) but no artist name, while s2 has one, so the seed is the most
        // played song that has an artist.
        val history = object : HistorySource {
            override suspend fun loadHistory() = listOf(
                SeedSong("s1", "Quiet", "r1", null, 50),
                SeedSong("s2", "Loud", "r2", "Bob", 10),
            )
        }
        val similar = object : SimilarTracksProvider<String> {
            // The list holds the seed s2 itself, a duplicated "x", then "y" and "z".
            override suspend fun findSimilar(seed: SeedSong, seedArtistName: String) = listOf("s2", "x", "x", "y", "z")
        }
        // With a limit of 2 and an identity key, the seed is dropped, the duplicate collapsed and
        // the list cut: x, y.
        val outcome = ShelfBuilder(history, similar, { it }).buildShelf(2)
        assertEquals("Bob", outcome.shelf!!.anchorArtist)
        assertEquals(listOf("x", "y"), outcome.shelf!!.items)
        // A null history hides the shelf with NO_HISTORY.
        assertEquals(SectionBadge.NO_HISTORY, ShelfBuilder(null, similar, { it }).buildShelf().hiddenReason)
        val failing = object : SimilarTracksProvider<String> {
            override suspend fun findSimilar(seed: SeedSong, seedArtistName: String): List<String> = error("down")
        }
        // A throwing similar-track lookup is turned into LOOKUP_FAILED instead of propagating.
        assertEquals(SectionBadge.LOOKUP_FAILED, ShelfBuilder(history, failing, { it }).buildShelf().hiddenReason)
    }

    @Test
    fun homeSectionsMapToSortOrders() {
        assertEquals(SortOrder.STARRED, HomeSectionMapper.toSortOrder(HomeSection.FAVORITED))
        assertEquals(SortOrder.RELEASE_DATE, HomeSectionMapper.toSortOrder(HomeSection.NEW_RELEASES))
        // QUICK_PLAY has no sort order and maps to null.
        assertNull(HomeSectionMapper.toSortOrder(HomeSection.QUICK_PLAY))
    }
}
