/*
 * Unit tests for the pure domain functions. They cover angle arithmetic, clockwise turn order,
 * seating new players, player validation, touch and marker geometry, warning beeps, round scoring
 * and time formatting. Each test feeds hand-built players from p and checks exact results. These
 * include edge cases at 0 and 360 degrees, boundary values that validation must accept and inputs
 * it must refuse.
 */
package pl.telnenex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ModelsTest {
    private fun p(id: String, number: Int, angle: Float, name: String = "") = Player(id = id, number = number, color = 0L, angle = angle, name = name)

    @Test
    fun anglesNormalizeAndRotationsTakeTheDocumentedWay() {
        assertEquals(270f, normalizeAngle(-90f), 0f)
        assertEquals(0f, normalizeAngle(720f), 0f)
        assertEquals(90f, clockRotation(270f), 0f)
        // Clockwise never goes below from: 350 -> 10 is a 20° turn to 370.
        assertEquals(370f, clockwiseRotation(350f, 10f), 0f)
        // From 10 clockwise to 350 is 340 degrees, so the result is 10 + 340 = 350.
        assertEquals(350f, clockwiseRotation(10f, 350f), 0f)
        // Shortest lands in [from-180, from+180).
        assertEquals(370f, shortestRotation(350f, 10f), 0f)
        assertEquals(-10f, shortestRotation(10f, 350f), 0f)
        // A half turn lands on the lower end, from - 180.
        assertEquals(-180f, shortestRotation(0f, 180f), 0f)
    }

    @Test
    fun turnOrderGoesClockwiseWithNumberTieBreakAndNextPlayerWraps() {
        val a = p("a", 3, 270f); val b = p("b", 2, 0f); val c = p("c", 1, 360f)
        val players = listOf(a, b, c)
        // c's 360 normalizes to 0 and ties with b. c's lower number puts it first, and a at 270
        // comes last.
        assertEquals(listOf("c", "b", "a"), turnOrder(players).map { it.id })
        assertEquals("b", nextPlayer(players, "c").id)
        // After a, the last in order, the order wraps back to c.
        assertEquals("c", nextPlayer(players, "a").id)
        assertEquals("c", nextPlayer(players, "missing").id)
        assertThrows(IllegalArgumentException::class.java) { nextPlayer(emptyList(), "a") }
    }

    @Test
    fun freeSeatIsMiddleOfWidestGapAndAddPlayerTakesFreeNumberColourAndSeat() {
        assertEquals(0f, freeSeatAngle(emptyList()), 0f)
        // One seat at 0 leaves a 360-degree gap whose middle is 180.
        assertEquals(180f, freeSeatAngle(listOf(p("a", 1, 0f))), 0f)
        // Widest gap wraps: 200 -> 530 has its middle at 365, i.e. 5.
        assertEquals(5f, freeSeatAngle(listOf(p("a", 1, 170f), p("b", 2, 200f))), 0f)

        // These are the default players without number 2. The added player takes the lowest free
        // number, its palette colour and angle 90.
        val three = defaultPlayers().filter { it.number != 2 }
        val added = addPlayer(three)
        assertEquals(4, added.size)
        with(added.last()) {
            assertEquals(2, number)
            assertEquals(playerPalette[1], color)
            assertEquals(90f, angle, 0f)
        }
        val six = addPlayer(addPlayer(added))
        assertEquals(6, six.map { it.number }.toSet().size)
        assertEquals(playerPalette.toSet(), six.map { it.color }.toSet())
        assertThrows(IllegalArgumentException::class.java) { addPlayer(six) }
    }

    @Test
    fun validatePlayersRejectsEveryBadInput() {
        // Boundary values pass: two players, number 99, angle 359.5 and a 24-character name. Six
        // players also pass.
        val ok = listOf(p("a", 1, 0f, "Ann"), p("b", 99, 359.5f, "x".repeat(24)))
        validatePlayers(ok)
        validatePlayers(defaultPlayers() + p("e", 5, 10f) + p("f", 6, 20f))
        val b2 = p("b", 2, 90f)
        // Each case has one fault: one player, seven players, a repeated id, a repeated number,
        // number 0 or 100, angle 360, -1 or NaN, a 25-character name, or a line break in a name.
        val bad = listOf(
            listOf(p("a", 1, 0f)),
            defaultPlayers() + p("e", 5, 10f) + p("f", 6, 20f) + p("g", 7, 30f),
            listOf(p("a", 1, 0f), p("a", 2, 90f)),
            listOf(p("a", 1, 0f), p("b", 1, 90f)),
            listOf(p("a", 0, 0f), b2),
            listOf(p("a", 100, 0f), b2),
            listOf(p("a", 1, 360f), b2),
            listOf(p("a", 1, -1f), b2),
            listOf(p("a", 1, Float.NaN), b2),
            listOf(p("a", 1, 0f, "x".repeat(25)), b2),
            listOf(p("a", 1, 0f, "A\nB"), b2),
        )
        bad.forEach { assertThrows(IllegalArgumentException::class.java) { validatePlayers(it) } }
    }

    @Test
    fun touchAngleHasZeroAtTopClockwiseAndMatchesMarkerPositions() {
        assertEquals(0f, angleFromTouch(0f, -10f), 1e-3f)
        // Angles are 0 at the top, where y is negative, and grow clockwise, so a touch to the left
        // is 270.
        assertEquals(270f, angleFromTouch(-10f, 0f), 1e-3f)
        val players = listOf(p("a", 1, 0f), p("b", 2, 90f), p("c", 3, 135f), p("d", 4, 250f))
        val points = markerPositions(players, 200f, 100f, 40f)
        // Angle 90 sits to the right. With these arguments the centre is (100, 50), as the loop
        // below uses, so x = 100 + 40 = 140.
        assertEquals(140f, points.getValue("b").x, 1e-3f)
        assertEquals(50f, points.getValue("b").y, 1e-3f)
        for (player in players) {
            val point = points.getValue(player.id)
            assertEquals(player.angle, angleFromTouch(point.x - 100f, point.y - 50f), 1e-2f)
        }
    }

    @Test
    fun warningCountFollowsSoundAndBeepSettings() {
        val on = Settings()
        // With default settings, 0 seconds left gives 2 beeps and 5 gives 1. Each of 1 to 3 gives
        // 1, and other values give none.
        assertEquals(2, warningCount(0, on))
        assertEquals(1, warningCount(5, on))
        assertEquals(listOf(1, 1, 1), (1..3).map { warningCount(it, on) })
        assertEquals(listOf(0, 0, 0), listOf(4, 6, 45).map { warningCount(it, on) })
        val noEnds = on.copy(beepAtFive = false, beepAtZero = false)
        // Without the end beeps, only 1 to 3 seconds beep. With sound off, nothing does.
        assertEquals(listOf(0, 1, 1, 1, 0, 0), (0..5).map { warningCount(it, noEnds) })
        assertEquals(listOf(0, 0, 0, 0, 0, 0), (0..5).map { warningCount(it, on.copy(sound = false)) })
    }

    @Test
    fun calculateScoresGivesWinnerTheLosersRacksAndRejectsGaps() {
        val (a, b, c) = defaultPlayers()
        val draft = ScoreDraft(
            matchId = "m", selectedPlayerId = a.id, winnerId = b.id,
            inputs = listOf(ScoreInput(a, 12, true), ScoreInput(b), ScoreInput(c, 0, true)),
        )
        val scores = calculateScores(draft)
        assertEquals(listOf(a, b, c), scores.map { it.player })
        assertEquals(listOf(12, 0, 0), scores.map { it.rack })
        // a loses its rack of 12, and the winner b gains it. c's rack of 0 costs nothing, and the
        // winner's rack is reported as 0.
        assertEquals(listOf(-12L, 12L, 0L), scores.map { it.points })

        // Refused: no winner, an unknown winner, only the winner's input, a player twice, a rack
        // flagged false or missing, a negative rack, and 1,000,000.
        val bad = listOf(
            draft.copy(winnerId = null),
            draft.copy(winnerId = "nobody"),
            draft.copy(inputs = listOf(ScoreInput(b))),
            draft.copy(inputs = draft.inputs + ScoreInput(a, 1, true)),
            draft.copy(inputs = listOf(ScoreInput(a, 12, false), ScoreInput(b))),
            draft.copy(inputs = listOf(ScoreInput(a, null, true), ScoreInput(b))),
            draft.copy(inputs = listOf(ScoreInput(a, -1, true), ScoreInput(b))),
            draft.copy(inputs = listOf(ScoreInput(a, 1_000_000, true), ScoreInput(b))),
        )
        bad.forEach { assertThrows(IllegalArgumentException::class.java) { calculateScores(it) } }
    }

    @Test
    fun formatTimeRoundsUpToWholeSeconds() {
        // Time rounds up to whole seconds: 1 ms shows 00:01, 1,001 ms shows 00:02 and 60,001 ms
        // shows 01:01. Negative values show 00:00.
        assertEquals(listOf("00:00", "00:00", "00:01", "00:01", "00:02", "00:45", "01:01", "99:59"),
            listOf(-5L, 0L, 1L, 1000L, 1001L, 45_000L, 60_001L, 5_999_000L).map(::formatTime))
    }
}
