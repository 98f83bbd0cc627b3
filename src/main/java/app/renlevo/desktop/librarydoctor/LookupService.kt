/*
 * Searches musicbrainz.org for releases matching a finding and publishes one LookupResult per
 * finding id as a StateFlow. resolveFinding marks the finding as Searching, loads up to three
 * releases by recording id, adds title search hits, then stores Results or Failed. The source
 * comes from lookup at each call, so a null source makes the call do nothing.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorQueries
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Looks up releases on musicbrainz.org for findings and keeps the result of
 * each finding as state.
 */
class LookupService(private val lookup: () -> SearchSource?) {

    sealed class LookupResult {
        data object Searching : LookupResult()
        data class Results(val releases: List<LibraryDoctorRelease>) : LookupResult()
        data class Failed(val message: String) : LookupResult()
    }

    private val mutableStates = MutableStateFlow<Map<String, LookupResult>>(emptyMap())
    val states: StateFlow<Map<String, LookupResult>> = mutableStates.asStateFlow()

    /**
     * Searches for one finding. Does nothing if the same finding is already being
     * searched for.
     */
    suspend fun resolveFinding(finding: LibraryDoctorFinding) {
        // Only an in-progress search blocks a new one. A stored Results or Failed is overwritten
        // by a fresh search.
        if (mutableStates.value[finding.id] == LookupResult.Searching) return
        val source = lookup() ?: return
        mutableStates.update { it + (finding.id to LookupResult.Searching) }
        val releases = mutableListOf<LibraryDoctorRelease>()
        // Recording-id lookups are capped at three, and each failing one is skipped on its own.
        for (query in LibraryDoctorQueries.recordingIds(finding).take(3)) {
            try {
                releases.add(source.findRelease(query))
            } catch (e: CancellationException) {
                mutableStates.update { it - finding.id }
                throw e
            } catch (e: Exception) {
                // A release that cannot be loaded is skipped.
            }
        }
        val result = try {
            // Artist variants are tried in order, and only the first one with hits is merged,
            // skipping release ids already found by recording id.
            for (artist in LibraryDoctorQueries.artistVariants(finding.artist)) {
                val found = source.searchReleases(finding.name, artist, 5)
                if (found.isEmpty()) continue
                for (release in found) {
                    if (releases.none { it.id == release.id }) releases.add(release)
                }
                break
            }
            LookupResult.Results(releases)
        } catch (e: CancellationException) {
            mutableStates.update { it - finding.id }
            throw e
        } catch (e: Exception) {
            // A failed title search still yields Results if recording lookups found anything.
            if (releases.isEmpty()) {
                LookupResult.Failed("musicbrainz.org did not answer: ${e.message ?: e.javaClass.simpleName}")
            } else {
                LookupResult.Results(releases)
            }
        }
        mutableStates.update { it + (finding.id to result) }
    }

    fun removeFinding(finding: LibraryDoctorFinding) {
        mutableStates.update { it - finding.id }
    }
}
