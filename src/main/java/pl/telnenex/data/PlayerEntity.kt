package pl.telnenex.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import pl.telnenex.domain.Player

/**
 * The archived flag starts false; archivePlayers() sets it on every row and clearArchivedPlayers()
 * deletes those rows.
 */
@Entity(tableName = "players")
data class PlayerEntity(
    @PrimaryKey val id: String,
    val number: Int,
    val color: Long,
    val angle: Float,
    val archived: Boolean = false,
    val name: String = ""
) {
    // Maps the stored row to the domain Player model.
    fun model(): Player = Player(id, number, color, angle, name)
}

// Maps the domain Player model to a stored, unarchived row.
fun Player.entity(): PlayerEntity = PlayerEntity(id, number, color, angle, name = name)
