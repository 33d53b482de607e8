/*
 * Checks TurnSpeechCadence over 60 turns and 30 seeds: when it first speaks, the gaps after that,
 * and the restart on a new round id.
 */
package pl.telnenex.domain

import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class TurnSpeechCadenceTest {
    private fun speakingTurns(cadence: TurnSpeechCadence, round: String, players: Int) =
        (1..60).filter { cadence.advance(round, players) }

    @Test
    fun firstPhraseAfterAboutTwoLapsThenEveryFourToSevenTurnsAndNewRoundRestarts() {
        for (seed in 0..29) {
            val cadence = TurnSpeechCadence(Random(seed))
            val turns = speakingTurns(cadence, "r1", 4)
            // The first phrase comes two laps plus 1 to 4 turns in: 8 + 1..4 for four players.
            assertTrue("seed $seed: $turns", turns.first() in 9..12)
            assertTrue("seed $seed: $turns", turns.zipWithNext { a, b -> b - a }.all { it in 4..7 })
            assertTrue(speakingTurns(cadence, "r2", 6).first() in 13..16)
            // Fewer than two players count as two.
            assertTrue(speakingTurns(cadence, "r3", 1).first() in 5..8)
        }
    }
}
