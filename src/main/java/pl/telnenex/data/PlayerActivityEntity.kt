package pl.telnenex.data

import androidx.room.Entity
import pl.telnenex.domain.Player

/**
 * There is one row per player per match, and putActivity replaces the row for the same pair.
 */
@Entity(tableName = "player_activity", primaryKeys = ["matchId", "playerId"])
data class PlayerActivityEntity(
    val matchId: String,
    val playerId: String,
    val number: Int,
    val color: Long,
    val angle: Float,
    val name: String,
    val elapsedMs: Long = 0,
    val moves: Long = 0
) {
    fun player(): Player = Player(playerId, number, color, angle, name)

    /** A row counts as active once the player has spent time or made a move in the match. */
    val active: Boolean get() = elapsedMs > 0 || moves > 0
}
