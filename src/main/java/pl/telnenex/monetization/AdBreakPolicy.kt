package pl.telnenex.monetization

/**
 * Decides when the next breather ad may appear: enough new rounds since the
 * last ad and enough elapsed time. The caller persists the mutable fields and
 * writes them back after [recordRound]/[shown].
 */
class AdBreakPolicy(
    /** Epoch ms when the app was first seen. */
    private val installedAt: Long,
    var roundsSinceAd: Int = 0,
    /** Epoch ms of the last shown ad; 0 means never. */
    var lastAdAt: Long = 0L,
    /** Id of the last round counted, so the same round is not counted twice. */
    var lastRoundId: String = "",
) {
    /** Counts a finished round once and rejects blank or duplicate ids. */
    fun recordRound(id: String): Boolean {
        if (id.isBlank() || id == lastRoundId) return false
        lastRoundId = id
        // Cap the counter so it stays bounded.
        roundsSinceAd = (roundsSinceAd + 1).coerceAtMost(MAX_ROUNDS)
        return true
    }

    /** True only after at least two finished rounds AND five minutes since
     * the later of install time and the last shown ad. */
    fun eligible(now: Long): Boolean {
        if (roundsSinceAd < MIN_ROUNDS_BETWEEN_ADS) return false
        val reference = maxOf(installedAt, lastAdAt)
        return now - reference >= MIN_MILLIS_BETWEEN_ADS
    }

    /** Call once the ad has actually been shown; resets both gates. */
    fun shown(now: Long) {
        roundsSinceAd = 0
        lastAdAt = now
    }

    private companion object {
        private const val MIN_ROUNDS_BETWEEN_ADS = 2
        private const val MAX_ROUNDS = 1_000
        private const val MIN_MILLIS_BETWEEN_ADS = 5 * 60 * 1000L
    }
}
