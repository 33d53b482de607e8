/*
 * Room row for a match, holding its creation time and an optional end time.
 */
package pl.telnenex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "matches")
data class MatchEntity(
    @PrimaryKey val id: String,
    val createdAt: Long,
    val endedAt: Long? = null
)
