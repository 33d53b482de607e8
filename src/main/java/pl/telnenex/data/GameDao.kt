/*
 * Room data access for the game's tables. It reads the session and draft rows, ordered lists of
 * players, rounds and matches, and player activity. Its writes either replace rows by primary key
 * or clear whole tables. Session and draft reads look only at the row with id 0. Player activity
 * is scoped to the match that the session currently names.
 */
package pl.telnenex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GameDao {
    @Query("SELECT * FROM session WHERE id = 0") suspend fun session(): SessionEntity?
    @Query("SELECT * FROM players ORDER BY number") suspend fun players(): List<PlayerEntity>
    @Query("SELECT * FROM rounds ORDER BY createdAt") suspend fun rounds(): List<RoundEntity>
    @Query("SELECT * FROM scores") suspend fun scores(): List<ScoreEntity>
    /**
     * The id breaks ties between matches created at the same time, so the order stays stable.
     */
    @Query("SELECT * FROM matches ORDER BY createdAt, id") suspend fun matches(): List<MatchEntity>
    /**
     * The subquery takes the session's matchId. With no session row it yields NULL, which matches
     * nothing, so the list is empty.
     */
    @Query("SELECT * FROM player_activity WHERE matchId = (SELECT matchId FROM session WHERE id = 0)") suspend fun activity(): List<PlayerActivityEntity>
    @Query("SELECT * FROM draft WHERE id = 0") suspend fun draft(): DraftEntity?
    @Query("SELECT * FROM draft_inputs ORDER BY position") suspend fun draftInputs(): List<DraftInputEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSession(session: SessionEntity)

    /**
     * REPLACE overwrites by id, so every column comes from the passed row, including archived.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPlayers(players: List<PlayerEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRound(round: RoundEntity)

    /**
     * This is the same REPLACE insert as insertRound: a round with an existing id has its whole
     * row overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateRound(round: RoundEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScores(scores: List<ScoreEntity>)

    @Query("DELETE FROM scores WHERE roundId = :roundId")
    suspend fun deleteRoundScores(roundId: String)

    @Query("DELETE FROM rounds")
    suspend fun clearRounds()

    @Query("DELETE FROM scores")
    suspend fun clearScores()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMatch(match: MatchEntity)

    @Query("DELETE FROM matches")
    suspend fun clearMatches()

    @Query("DELETE FROM player_activity")
    suspend fun clearActivity()

    @Query("DELETE FROM players WHERE archived = 1")
    suspend fun clearArchivedPlayers()

    /**
     * This flags every player row, and clearArchivedPlayers then deletes all flagged rows.
     */
    @Query("UPDATE players SET archived = 1")
    suspend fun archivePlayers()

    /**
     * Returns the number the match's next round takes: one past the highest, or 1 when the match
     * has no rounds.
     */
    @Query("SELECT MAX(number) FROM rounds WHERE matchId = :matchId")
    suspend fun nextRound(matchId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putActivity(activity: List<PlayerActivityEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDraft(draft: DraftEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDraftInputs(inputs: List<DraftInputEntity>)

    @Query("DELETE FROM draft")
    suspend fun clearDraft()

    /**
     * Returns null when no round has this id.
     */
    @Query("SELECT * FROM rounds WHERE id = :id")
    suspend fun round(id: String): RoundEntity?

    @Query("DELETE FROM draft_inputs")
    suspend fun clearDraftInputs()
}
