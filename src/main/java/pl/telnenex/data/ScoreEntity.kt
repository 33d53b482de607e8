/*
 * Holds one player's points for a round, along with copies of the player's own fields.
 */
package pl.telnenex.data

import pl.telnenex.domain.Player

data class ScoreEntity(
    val roundId: String,
    val playerId: String,
    val number: Int,
    val color: Long,
    val angle: Float,
    val rack: Int,
    val points: Long,
    val name: String = "",
) {
    /**
     * Rebuilds the Player from the copied fields only, so rack and points are left out.
     */
    fun player() = Player(playerId, number, color, angle, name)
}
