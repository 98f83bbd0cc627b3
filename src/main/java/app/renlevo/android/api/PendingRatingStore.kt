/*
 * Contract for a readable and replaceable list of queued ratings.
 */
package app.renlevo.android.api

interface PendingRatingStore {
    var pendingRatings: List<PendingRating>
}
