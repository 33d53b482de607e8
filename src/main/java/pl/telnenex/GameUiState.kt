package pl.telnenex

import pl.telnenex.data.MatchEntity
import pl.telnenex.data.PlayerActivityEntity
import pl.telnenex.data.RoundEntity
import pl.telnenex.data.ScoreEntity
import pl.telnenex.domain.Phase
import pl.telnenex.domain.Player
import pl.telnenex.domain.ScoreDraft
import pl.telnenex.domain.Settings

/**
 * Immutable snapshot of the game screen; the defaults describe an unloaded game in the READY phase
 * with 45 seconds (45_000 ms) left.
 */
data class GameUiState(
    val loaded: Boolean = false,
    val players: List<Player> = emptyList(),
    val activeId: String = "",
    val remainingMs: Long = 45_000L,
    val phase: Phase = Phase.READY,
    val clockPhase: Phase = Phase.READY,
    val settings: Settings = Settings(),
    val settingsOpen: Boolean = false,
    val matchId: String = "",
    val matches: List<MatchEntity> = emptyList(),
    val rounds: List<RoundEntity> = emptyList(),
    val scores: List<ScoreEntity> = emptyList(),
    val activity: List<PlayerActivityEntity> = emptyList(),
    val draft: ScoreDraft? = null,
    val editingPlayers: List<Player> = emptyList(),
    val selectedEditId: String = "",
    val summaryRoundId: String? = null,
    val statisticsMatchId: String = "",
    val busy: Boolean = false,
    val message: Int? = null,
) {
    /**
     * Is false when no entry in matches has this matchId, including when matchId is empty.
     */
    val matchEnded: Boolean get() = matches.find { it.id == matchId }?.endedAt != null
    /**
     * Editing shows the working copy and score entry shows the draft's players (empty without a
     * draft), so these can differ from the live roster.
     */
    val displayPlayers: List<Player> get() = when (phase) {
        Phase.PLAYER_EDIT -> editingPlayers
        Phase.SCORE_ENTRY -> draft?.inputs?.map { it.player }.orEmpty()
        else -> players
    }
    /**
     * Looks up the phase's own selected id; if nothing matches, such as an empty activeId, the
     * first displayed player is used, giving null only for an empty list.
     */
    val displayPlayer: Player? get() = when (phase) {
        Phase.PLAYER_EDIT -> displayPlayers.find { it.id == selectedEditId }
        Phase.SCORE_ENTRY -> displayPlayers.find { it.id == draft?.selectedPlayerId }
        else -> displayPlayers.find { it.id == activeId }
    } ?: displayPlayers.firstOrNull()
}
