/*
 * Tests parseVoiceNumbers and pickVoiceAlternative against a word table whose index is the tile
 * value, with "|" separating spoken alternatives and index 14 standing for the joker.
 */
package pl.telnenex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceNumbersTest {
    private val names = listOf(
        "zero", "one|won", "two|to|too", "three", "four|for", "five", "six", "seven",
        "eight", "nine", "ten", "eleven", "twelve", "thirteen", "joker|jolly joker",
    )

    @Test
    fun wordsDigitsAndJokerBecomeTilesAndTheRestIsIgnored() {
        val parsed = parseVoiceNumbers("Five for, 12 5 TOO joker Jolly   joker banana zero 0 14 jolly", names)
        // Matching ignores case, punctuation and extra spaces, "jolly joker" counts as one word,
        // and the joker is worth 30.
        assertEquals(listOf(5, 4, 12, 5, 2, 30, 30), parsed.numbers)
        // Zero, numbers above 13 and a lone "jolly" are not tiles.
        assertEquals(listOf("banana", "zero", "0", "14", "jolly"), parsed.ignored)
        assertEquals(88, parsed.total)
        assertTrue(parsed.valid)
    }

    @Test
    fun validNeedsOneTo106Numbers() {
        assertFalse(parseVoiceNumbers("", names).valid)
        assertFalse(parseVoiceNumbers("banana zero", names).valid)
        val full = parseVoiceNumbers("1 ".repeat(106), names)
        assertTrue(full.valid)
        assertEquals(106, full.total)
        assertFalse(parseVoiceNumbers("1 ".repeat(107), names).valid)
    }

    @Test
    fun pickVoiceAlternativeTakesTheBestScoreEarlierOnTiesAndSkipsBlanks() {
        // " five four " wins over "five four six apple", which has more numbers but an ignored
        // word, and comes back trimmed.
        assertEquals("five four", pickVoiceAlternative(listOf("five banana", "  ", " five four ", "5 for", "five four six apple"), names))
        assertEquals("five six", pickVoiceAlternative(listOf("banana", "five", "five six"), names))
        assertEquals("baz", pickVoiceAlternative(listOf("foo bar", "", "baz"), names))
        assertEquals("", pickVoiceAlternative(listOf(" ", ""), names))
    }
}
