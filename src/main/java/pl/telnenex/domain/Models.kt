/*
 * Pure functions for seating players around a circle, ordering their turns, timing warnings and
 * scoring rounds. Angles are degrees where 0 points toward smaller y and 90 toward larger x, a
 * convention shared by angleFromTouch and markerPositions. Turn order sorts by normalized angle.
 * addPlayer fills the widest free gap, and validatePlayers checks the ranges the other functions
 * assume.
 */
package pl.telnenex.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

val playerPalette = listOf(
    0xFF743995L, 0xFFFFDE3EL, 0xFF0784A0L, 0xFF69FF32L, 0xFFFF8A47L, 0xFFF16BA9L,
)

fun defaultPlayers() = List(4) { Player(number = it + 1, color = playerPalette[it], angle = it * 90f) }

/**
 * Maps any finite angle into [0, 360); e.g. -90 gives 270 and 725 gives 5.
 */
fun normalizeAngle(angle: Float): Float = ((angle % 360f) + 360f) % 360f

fun clockRotation(angle: Float): Float = normalizeAngle(180f + angle)

/**
 * Result is at least from, turning forward only; e.g. from 350 to target 10 gives 370.
 */
fun clockwiseRotation(from: Float, target: Float): Float = normalizeAngle(target - from) + from

fun shortestRotation(from: Float, target: Float): Float {
    // delta lands in [0, 360), so the offset from from is in [-180, 180); e.g. from 10 to 350
    // gives delta 160 and result -10.
    val delta = ((target - from + 540f) % 360f + 360f) % 360f
    return delta + from - 180f
}

fun turnOrder(players: List<Player>) = players.sortedWith(compareBy<Player> { normalizeAngle(it.angle) }.thenBy { it.number })

fun nextPlayer(players: List<Player>, currentId: String): Player {
    val order = turnOrder(players)
    require(order.isNotEmpty())
    // An unknown currentId gives index -1, so the first player in turn order is returned.
    val index = order.indexOfFirst { it.id == currentId }
    return order[(index + 1) % order.size]
}

// Middle of the widest gap between the seated players.
fun freeSeatAngle(players: List<Player>): Float {
    if (players.isEmpty()) return 0f
    val angles = players.map { normalizeAngle(it.angle) }.sorted()
    fun gap(index: Int): Float {
        // The last gap wraps past 360 to the first angle; a lone player at 30 gets a 360 gap and
        // the seat lands at 210.
        val next = if (index == angles.lastIndex) angles[0] + 360f else angles[index + 1]
        return next - angles[index]
    }
    // maxBy keeps the earliest of equal gaps, so players at 0, 90, 180 and 270 yield 45.
    val index = angles.indices.maxBy(::gap)
    val end = if (index == angles.lastIndex) angles[0] + 360f else angles[index + 1]
    return normalizeAngle((angles[index] + end) / 2f)
}

fun addPlayer(players: List<Player>): List<Player> {
    require(players.size < 6) { "Może grać najwyżej 6 osób." }
    // Reuses the lowest free number, so after player 2 leaves, the next added player is 2 again.
    val number = (1..99).first { candidate -> players.none { it.number == candidate } }
    val color = playerPalette.firstOrNull { candidate -> players.none { it.color == candidate } } ?: playerPalette.last()
    return players + Player(number = number, color = color, angle = freeSeatAngle(players))
}

fun validatePlayers(players: List<Player>) {
    require(players.size in 2..6) { "Wybierz od 2 do 6 graczy." }
    require(players.map { it.id }.distinct().size == players.size)
    require(players.map { it.number }.distinct().size == players.size) { "Numery graczy nie mogą się powtarzać." }
    // Angles must already be normalized to [0, 360).
    require(players.all { it.number in 1..99 && it.angle.isFinite() && it.angle >= 0f && it.angle < 360f })
    require(players.all { it.name.length <= 24 && !it.name.contains('\n') })
}

fun angleFromTouch(dx: Float, dy: Float): Float {
    // atan2(dx, -dy) puts 0 at negative dy and 90 at positive dx, matching markerPositions.
    val angle = Math.toDegrees(atan2(dx.toDouble(), -dy.toDouble())).toFloat()
    return normalizeAngle(angle)
}

/**
 * No beeps when sound is off; otherwise two at zero and one at five if enabled, and one each at 3,
 * 2 and 1.
 */
fun warningCount(seconds: Int, settings: Settings): Int {
    if (!settings.sound) return 0
    return when {
        seconds == 0 && settings.beepAtZero -> 2
        seconds == 5 && settings.beepAtFive -> 1
        seconds in 1..3 -> 1
        else -> 0
    }
}

fun calculateScores(draft: ScoreDraft): List<ScoreResult> {
    val winnerId = draft.winnerId
    require(winnerId != null && draft.inputs.any { it.player.id == winnerId }) { "Wybierz zwycięzcę rundy." }
    require(draft.inputs.map { it.player.id }.distinct().size == draft.inputs.size && draft.inputs.size in 2..6)
    val losers = draft.inputs.filter { it.player.id != winnerId }
    // A null rack becomes -1 and fails the range check, so every loser needs an entered and
    // confirmed value, even 0.
    require(losers.all { (it.rack ?: -1) in 0..999_999 && it.confirmed }) { "Wpisz i zatwierdź punkty pozostałych graczy (także 0)." }
    // Racks 5 and 12 give the winner 17 and the losers -5 and -12 as the third ScoreResult value.
    val total = losers.sumOf { it.rack!!.toLong() }
    return draft.inputs.map { input ->
        if (input.player.id == winnerId) ScoreResult(input.player, 0, total)
        else ScoreResult(input.player, input.rack!!, -input.rack!!.toLong())
    }
}

fun formatTime(milliseconds: Long): String {
    // Rounds up to whole seconds, so 1 ms shows 00:01; negatives clamp to 00:00, and minutes do
    // not wrap at 60.
    val totalSeconds = (milliseconds.coerceAtLeast(0L) + 999L) / 1000L
    return "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

fun markerPositions(players: List<Player>, width: Float, height: Float, radius: Float): Map<String, Point> {
    val cx = width / 2f
    val cy = height / 2f
    return players.associate { player ->
        val radians = Math.toRadians(player.angle.toDouble())
        player.id to Point(cx + radius * sin(radians).toFloat(), cy - radius * cos(radians).toFloat())
    }
}
