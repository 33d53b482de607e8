/*
 * Tests AdBreakPolicy, which counts rounds since the last ad and allows a break once enough rounds
 * and enough time have passed.
 */
package pl.telnenex.monetization

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdBreakPolicyTest {
    private val minute = 60_000L
    private val installed = 1_000_000L

    @Test
    fun roundsAreCountedOnceAndCapped() {
        val policy = AdBreakPolicy(installed)
        assertFalse(policy.recordRound(""))
        assertFalse(policy.recordRound("  "))
        assertTrue(policy.recordRound("r1"))
        // Recording the same id again in a row is not counted.
        assertFalse(policy.recordRound("r1"))
        assertTrue(policy.recordRound("r2"))
        assertEquals(2, policy.roundsSinceAd)
        assertEquals("r2", policy.lastRoundId)
        repeat(1_500) { policy.recordRound("x$it") }
        // 1,500 more rounds leave the count at its cap of 1,000.
        assertEquals(1_000, policy.roundsSinceAd)
    }

    @Test
    fun eligibleNeedsTwoRoundsAndFiveMinutesSinceInstallOrLastAd() {
        val policy = AdBreakPolicy(installed)
        assertFalse(policy.eligible(installed + 60 * minute))
        policy.recordRound("r1")
        // One round is not enough, even an hour after install.
        assertFalse(policy.eligible(installed + 60 * minute))
        policy.recordRound("r2")
        assertFalse(policy.eligible(installed + 5 * minute - 1))
        // The five-minute wait is inclusive: exactly 5 minutes after install is eligible.
        assertTrue(policy.eligible(installed + 5 * minute))

        val shownAt = installed + 20 * minute
        // Showing an ad resets the round count and restarts the wait from shownAt.
        policy.shown(shownAt)
        assertEquals(0, policy.roundsSinceAd)
        assertEquals(shownAt, policy.lastAdAt)
        policy.recordRound("r3"); policy.recordRound("r4")
        assertFalse(policy.eligible(shownAt + 5 * minute - 1))
        assertTrue(policy.eligible(shownAt + 5 * minute))

        // An ad older than the install date does not shorten the wait.
        val restored = AdBreakPolicy(installed, roundsSinceAd = 2, lastAdAt = 1L)
        assertFalse(restored.eligible(installed + 4 * minute))
    }
}
