/*
 * Tests TurnClock, a per-turn countdown read from the injected time field, through its READY,
 * RUNNING, PAUSED and TIME_EXPIRED phases: tap starts or passes a turn, tick returns the warning
 * second to beep or null, and restore reloads saved state.
 */
package pl.telnenex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TurnClockTest {
    private var time = 0L
    private val clock = TurnClock { time }
    private val players = listOf(
        Player(id = "c", number = 3, color = 0L, angle = 180f),
        Player(id = "a", number = 1, color = 0L, angle = 0f),
        Player(id = "b", number = 2, color = 0L, angle = 90f),
    )

    @Test
    fun countdownBeepsEachWarningSecondOnceAndExpires() {
        clock.reset("a", 45)
        assertEquals(Phase.READY, clock.phase)
        assertNull(clock.tick())
        // The first tap from READY starts a's own turn rather than passing it.
        assertTrue(clock.tap(players, 45))
        assertEquals(Phase.RUNNING, clock.phase)
        assertEquals("a", clock.playerId)
        // 45,000 − 39,500 leaves 5,500 ms, which counts as second 6, so nothing beeps; exactly
        // 5,000 ms beeps 5.
        time = 39_500; assertNull(clock.tick())
        assertEquals(5_500L, clock.remainingMs)
        time = 40_000; assertEquals(5, clock.tick())
        // Each second beeps at most once.
        assertNull(clock.tick())
        // 3,500 ms left is second 4, not a warning second.
        time = 41_500; assertNull(clock.tick())
        time = 42_500; assertEquals(3, clock.tick())
        // A skipped warning second is marked, not beeped late.
        time = 44_200; assertEquals(1, clock.tick())
        assertEquals(setOf(5, 3, 2, 1), clock.warned)
        time = 45_000; assertEquals(0, clock.tick())
        assertEquals(Phase.TIME_EXPIRED, clock.phase)
        assertEquals(0L, clock.remainingMs)
        // After expiry, ticks return null.
        time = 50_000; assertNull(clock.tick())
    }

    @Test
    fun tapPassesClockwiseWithFreshTimeAndIsIgnoredWhilePaused() {
        clock.reset("a", 45)
        clock.tap(players, 45)
        time = 44_000; clock.tick()
        // Tapping one second before expiry gives b a fresh 30 s and forgets a's warnings.
        assertTrue(clock.tap(players, 30))
        assertEquals("b", clock.playerId)
        assertEquals(Phase.RUNNING, clock.phase)
        assertEquals(30_000L, clock.remainingMs)
        assertEquals(emptySet<Int>(), clock.warned)
        time = 74_000; clock.tick()
        assertEquals(Phase.TIME_EXPIRED, clock.phase)
        // From TIME_EXPIRED a tap passes the turn on.
        assertTrue(clock.tap(players, 30))
        assertEquals("c", clock.playerId)
        assertEquals(Phase.RUNNING, clock.phase)
        clock.pause()
        assertFalse(clock.tap(players, 30))
        assertEquals("c", clock.playerId)
        assertEquals(Phase.PAUSED, clock.phase)
    }

    @Test
    fun pauseFreezesRemainingTimeUntilResume() {
        clock.reset("a", 45)
        clock.tap(players, 45)
        time = 10_000; clock.pause()
        assertEquals(Phase.PAUSED, clock.phase)
        assertEquals(35_000L, clock.remainingMs)
        time = 500_000
        assertNull(clock.tick())
        assertEquals(35_000L, clock.remainingMs)
        clock.resume()
        assertEquals(Phase.RUNNING, clock.phase)
        time = 501_000; clock.tick()
        assertEquals(34_000L, clock.remainingMs)
        // Pausing after the deadline expires instead of pausing.
        time = 600_000; clock.pause()
        // Resumed at 500,000 with 35,000 ms left, the deadline was 535,000.
        assertEquals(Phase.TIME_EXPIRED, clock.phase)
        clock.resume()
        assertEquals(Phase.TIME_EXPIRED, clock.phase)
    }

    @Test
    fun restoreBringsRunningBackPausedAndKeepsWarnings() {
        // A saved RUNNING state comes back PAUSED and waits for resume.
        clock.restore("b", 5_000, Phase.RUNNING, setOf(5))
        assertEquals(Phase.PAUSED, clock.phase)
        assertEquals("b", clock.playerId)
        assertEquals(5_000L, clock.remainingMs)
        time = 1_000; clock.resume()
        // 5,000 ms left is second 5, already warned, so no beep.
        assertNull(clock.tick())
        // 2,900 ms left rounds up to second 3.
        time = 3_100; assertEquals(3, clock.tick())
        clock.restore("c", -50, Phase.PAUSED, emptySet())
        // Negative remaining time is clamped to zero.
        assertEquals(0L, clock.remainingMs)
        clock.resume()
        assertEquals(Phase.TIME_EXPIRED, clock.phase)
        clock.restore("a", 9_000, Phase.TIME_EXPIRED, setOf(5, 3, 2, 1, 0))
        assertEquals(Phase.TIME_EXPIRED, clock.phase)
        assertTrue(clock.tap(players, 45))
        assertEquals("b", clock.playerId)
    }
}
