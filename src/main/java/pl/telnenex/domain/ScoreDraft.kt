/*
 * Unfinished score entry for a match; id defaults to a random UUID.
 */
package pl.telnenex.domain

import java.util.UUID

data class ScoreDraft(val id: String = UUID.randomUUID().toString(), val matchId: String, val editingRoundId: String? = null, val selectedPlayerId: String, val winnerId: String? = null, val inputs: List<ScoreInput>)
