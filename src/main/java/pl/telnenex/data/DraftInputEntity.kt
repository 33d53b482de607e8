/*
 * Room row for one player's draft input, keyed by player id and read back ordered by position.
 */
package pl.telnenex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "draft_inputs")
data class DraftInputEntity(
    @PrimaryKey val playerId: String,
    val position: Int,
    val number: Int,
    val color: Long,
    val angle: Float,
    val rack: Int?,
    val confirmed: Boolean,
    val name: String = ""
)
