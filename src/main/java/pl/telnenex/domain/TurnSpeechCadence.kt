package pl.telnenex.domain

import kotlin.random.Random

class TurnSpeechCadence(private val random: Random = Random.Default) {
    private var round: String? = null
    private var turns = 0
    private var next = 0

    /** True po około dwóch kolejkach graczy w rundzie, a potem co 4–7 tur. */
    fun advance(roundKey: String, playerCount: Int): Boolean {
        if (round != roundKey) {
            round = roundKey; turns = 0
            next = playerCount.coerceAtLeast(2) * 2 + random.nextInt(1, 5)
        }
        turns++
        if (turns < next) return false
        next = turns + random.nextInt(4, 8)
        return true
    }
}
