package pl.telnenex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The single score_draft row; draft() reads the row whose singleton is 1.
 */
@Entity(tableName = "score_draft")
data class DraftEntity(
    @PrimaryKey val singleton: Int = 1,
    val token: String,
    val matchId: String,
    val editingRoundId: String?,
    val selectedPlayerId: String,
    val winnerId: String?
)
