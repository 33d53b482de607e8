/*
 * Tests TurnAnnouncements, which picks turn phrases from pools, fills {name} and {winner}, and
 * keeps a per-language rotation that can be exported and restored as a string.
 */
package pl.telnenex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class TurnAnnouncementsTest {
    private val general = listOf("{name}, go", "Your turn, {name}", "{name} plays")

    @Test
    fun generalPhrasesRotateWithoutRepeatsAndFillTheName() {
        for (seed in 0..19) {
            val announcements = TurnAnnouncements(Random(seed))
            // Seven picks cover two full rotations of the three phrases plus one more.
            val picks = List(7) { announcements.next("en", "Ann", general) }
            assertEquals(general.map { it.replace("{name}", "Ann") }.toSet(), picks.take(3).toSet())
            assertEquals(picks.subList(3, 6).toSet(), picks.take(3).toSet())
            // No phrase repeats back to back, including across the seam between rotations.
            picks.zipWithNext().forEach { (a, b) -> assertNotEquals("seed $seed", a, b) }
        }
        // With no winner given, {winner} is filled with an empty string.
        assertEquals("Hi ", TurnAnnouncements(Random(1)).next("en", "Ann", listOf("Hi {winner}")))
    }

    @Test
    fun winnerPoolsFollowWhoWonTheLastRound() {
        val other = listOf("{name}, beat {winner}")
        val own = listOf("Champion {name}")
        fun picks(winner: String?, current: Boolean): Set<String> {
            val announcements = TurnAnnouncements(Random(7))
            // After the general pool come the last winner, whether that winner is the current
            // player, and the pools for another winner and for the current one.
            return List(40) { announcements.next("en", "Bob", listOf("{name}"), winner, current, other, own) }.toSet()
        }
        assertEquals(setOf("Bob"), picks(null, false))
        assertEquals(setOf("Bob", "Bob, beat Ann"), picks("Ann", false))
        assertEquals(setOf("Bob", "Champion Bob"), picks("Bob", true))
    }

    @Test
    fun exportAndRestoreKeepTheRotationPerLanguage() {
        val first = TurnAnnouncements(Random(3))
        val used = List(2) { first.next("en", "Ann", general) }
        // A language that was never used exports an empty string.
        assertEquals("", first.export("pl"))
        for (seed in 0..9) {
            val second = TurnAnnouncements(Random(seed))
            second.restore("en", first.export("en"))
            val third = second.next("en", "Ann", general)
            // Any seed must pick the one phrase left in the restored rotation.
            assertTrue(third !in used)
            assertEquals(general.map { it.replace("{name}", "Ann") }.toSet(), (used + third).toSet())
        }
        // Damaged state is tolerated.
        val broken = TurnAnnouncements(Random(1))
        broken.restore("en", "x,|a:b,1:-1,:")
        assertTrue(broken.next("en", "Ann", general).contains("Ann"))
    }
}
