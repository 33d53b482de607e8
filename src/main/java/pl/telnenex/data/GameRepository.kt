/*
 * GameRepository is the only path from the game's logic to its Room store, and every multi-step
 * write runs in one transaction so a failure rolls the whole step back. load seeds a default
 * roster, first match and READY session on first use. The reset, match and round methods return a
 * fresh StoredGame built by snapshot inside the same transaction. snapshot needs a session row, so
 * load must run before any method that returns a snapshot.
 */
package pl.telnenex.data

import androidx.room.withTransaction
import java.util.UUID
import pl.telnenex.domain.ScoreDraft
import pl.telnenex.domain.ScoreInput
import pl.telnenex.domain.Settings
import pl.telnenex.domain.Player
import pl.telnenex.domain.calculateScores
import pl.telnenex.domain.defaultPlayers
import pl.telnenex.domain.validatePlayers

/**
 * Dostęp domeny do bazy gry. Operacje wieloetapowe wykonywane są w transakcjach,
 * aby stan sesji, meczów i szkiców nie został zapisany tylko częściowo.
 */
class GameRepository(private val db: RummiDatabase) {
    private val dao = db.dao()

    /**
     * The session row marks an initialised database; when it is missing, default players, a match
     * with a random id and a session on the first player are written together, with the turn
     * length stored in milliseconds (a turnSeconds of 60 becomes 60000).
     */
    suspend fun load(): StoredGame = db.withTransaction {
        if (dao.session() == null) {
            val players = defaultPlayers()
            dao.putPlayers(players.map { it.entity() })
            val match = MatchEntity(UUID.randomUUID().toString(), System.currentTimeMillis())
            dao.putMatch(match)
            dao.putSession(
                SessionEntity(
                    matchId = match.id,
                    playerId = players.first().id,
                    remainingMs = Settings().turnSeconds * 1000L,
                    phase = "READY",
                ),
            )
        }
        snapshot()
    }

    /**
     * Builds the in-memory game from every table; draft inputs keep the order the dao returns them
     * in, and archived players are left out.
     */
    private suspend fun snapshot(): StoredGame {
        val draftRoot = dao.draft()
        val draft = draftRoot?.let { root ->
            ScoreDraft(
                id = root.token,
                matchId = root.matchId,
                editingRoundId = root.editingRoundId,
                selectedPlayerId = root.selectedPlayerId,
                winnerId = root.winnerId,
                inputs = dao.draftInputs().map { input ->
                    ScoreInput(
                        Player(input.playerId, input.number, input.color, input.angle, input.name),
                        input.rack,
                        input.confirmed,
                    )
                },
            )
        }
        val players = dao.players().filterNot { it.archived }.map { it.model() }
        // Throws NullPointerException if no session row exists, which is why load creates one
        // first.
        val session = dao.session()!!
        val matches = dao.matches()
        val rounds = dao.rounds()
        val scores = dao.scores()
        return StoredGame(
            players = players,
            session = session,
            matches = matches,
            rounds = rounds,
            scores = scores,
            draft = draft,
            activity = dao.activity(),
        )
    }

    suspend fun saveSession(session: SessionEntity) {
        dao.putSession(session)
    }

    /**
     * Session and activity are written together so a checkpoint is never stored half-finished.
     */
    suspend fun saveCheckpoint(session: SessionEntity, activity: List<PlayerActivityEntity>) {
        db.withTransaction {
            dao.putSession(session)
            dao.putActivity(activity)
        }
    }

    suspend fun savePlayers(players: List<Player>, session: SessionEntity) {
        db.withTransaction {
            // Validation runs inside the transaction, so a rejected roster throws before anything
            // is archived or written.
            validatePlayers(players)
            // Every stored player is archived before the new list is written, so a player missing
            // from the list stays archived.
            dao.archivePlayers()
            dao.putPlayers(players.map { it.entity() })
            dao.putSession(session)
        }
    }

    suspend fun saveDraft(draft: ScoreDraft) {
        db.withTransaction {
            dao.putDraft(
                DraftEntity(
                    token = draft.id,
                    matchId = draft.matchId,
                    editingRoundId = draft.editingRoundId,
                    selectedPlayerId = draft.selectedPlayerId,
                    winnerId = draft.winnerId,
                ),
            )
            // Old input rows are removed before the new ones go in, so inputs dropped from the
            // draft do not linger; each row stores its list index as its position.
            dao.clearDraftInputs()
            dao.putDraftInputs(
                draft.inputs.mapIndexed { index, input ->
                    DraftInputEntity(
                        input.player.id,
                        index,
                        input.player.number,
                        input.player.color,
                        input.player.angle,
                        input.rack,
                        input.confirmed,
                        input.player.name,
                    )
                },
            )
        }
    }

    suspend fun discardDraft() {
        db.withTransaction {
            dao.clearDraftInputs()
            dao.clearDraft()
        }
    }

    suspend fun saveRound(draft: ScoreDraft): Pair<StoredGame, String> = db.withTransaction {
        val scores = calculateScores(draft)
        // A new round reuses the draft id as its own id, so saving the same draft twice finds the
        // round from the first save and writes nothing more; an edit targets editingRoundId
        // instead.
        val existingId = draft.editingRoundId ?: draft.id
        val round = dao.round(existingId)
        val roundId = if (round == null) {
            // An edit whose round no longer exists fails here and rolls back instead of creating a
            // new round.
            require(draft.editingRoundId == null) { "Nie znaleziono rundy do poprawienia." }
            val number = dao.nextRound(draft.matchId)
            dao.insertRound(
                RoundEntity(existingId, draft.matchId, number, draft.winnerId!!, System.currentTimeMillis()),
            )
            existingId
        } else {
            // A round already saved from this same draft is left untouched unless it is being edited.
            if (draft.editingRoundId != null) {
                // An edited round must belong to the draft's match.
                require(round.matchId == draft.matchId)
                dao.updateRound(round.copy(winnerId = draft.winnerId!!))
                // The round's old scores are deleted so the recalculated ones replace them and do
                // not add to them.
                dao.deleteRoundScores(existingId)
            }
            existingId
        }
        if (round == null || draft.editingRoundId != null) {
            dao.insertScores(
                scores.map {
                    ScoreEntity(
                        roundId,
                        it.player.id,
                        it.player.number,
                        it.player.color,
                        it.player.angle,
                        it.rack,
                        it.points,
                        it.player.name,
                    )
                },
            )
        }
        val draftRoot = dao.draft()
        // The stored draft is cleared only if it is still this draft, so a different draft saved
        // meanwhile survives.
        if (draftRoot?.token == draft.id) {
            dao.clearDraftInputs()
            dao.clearDraft()
        }
        snapshot() to roundId
    }

    /**
     * Wipes all history and archived players but keeps active players, then starts a match under
     * the session's matchId.
     */
    suspend fun clearHistory(session: SessionEntity): StoredGame = db.withTransaction {
        dao.clearDraftInputs()
        dao.clearDraft()
        dao.clearScores()
        dao.clearRounds()
        dao.clearMatches()
        dao.clearActivity()
        dao.clearArchivedPlayers()
        dao.putMatch(MatchEntity(session.matchId, System.currentTimeMillis()))
        dao.putSession(session)
        snapshot()
    }

    suspend fun newMatch(session: SessionEntity): StoredGame = db.withTransaction {
        // The open match is found through the stored session, which is read before the new session
        // overwrites it, and is closed with an end time.
        dao.matches().firstOrNull { it.id == dao.session()?.matchId && it.endedAt == null }
            ?.let { open -> dao.putMatch(open.copy(endedAt = System.currentTimeMillis())) }
        dao.putMatch(MatchEntity(session.matchId, System.currentTimeMillis()))
        dao.putSession(session)
        dao.clearDraftInputs()
        dao.clearDraft()
        snapshot()
    }

    suspend fun endMatch(matchId: String): StoredGame = db.withTransaction {
        // An unknown matchId changes nothing, but a snapshot is still returned.
        dao.matches().find { it.id == matchId }?.let {
            dao.putMatch(it.copy(endedAt = System.currentTimeMillis()))
        }
        snapshot()
    }
}
