/*
 * Groups everything loaded for one stored game: players, session, matches, rounds, scores,
 * activity and an optional draft.
 */
package pl.telnenex.data

import pl.telnenex.domain.Player
import pl.telnenex.domain.ScoreDraft

data class StoredGame(
    val players: List<Player>,
    val session: SessionEntity,
    val matches: List<MatchEntity>,
    val rounds: List<RoundEntity>,
    val scores: List<ScoreEntity>,
    val draft: ScoreDraft?,
    val activity: List<PlayerActivityEntity>,
)
