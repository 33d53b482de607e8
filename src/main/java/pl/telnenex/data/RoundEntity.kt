/*
 * Room row for one numbered round of a match, holding its winner's id.
 */
package pl.telnenex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rounds")
data class RoundEntity(
    @PrimaryKey val id: String,
    val matchId: String,
    val number: Int,
    val winnerId: String,
    val createdAt: Long
)
