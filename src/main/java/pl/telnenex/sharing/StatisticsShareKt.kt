package pl.telnenex.sharing

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.telnenex.GameUiState
import pl.telnenex.R
import pl.telnenex.domain.Player
import pl.telnenex.domain.formatTime

/**
 * Only positive values get a sign added: 5 gives "+5", 0 gives "0", and -3 stays "-3".
 */
private fun signedPoints(value: Long): String = if (value > 0) "+$value" else "$value"

private fun Context.playerLabel(player: Player): String =
    getString(R.string.player_label, player.number) +
        if (player.name.isNotBlank()) " · ${player.name}" else ""

fun statisticsReport(context: Context, state: GameUiState, matchId: String): StatisticsReport {
    val match = state.matches.firstOrNull { it.id == matchId }
    val matchRounds = state.rounds.filter { it.matchId == matchId }.sortedBy { it.number }
    val roundIds = matchRounds.map { it.id }.toSet()
    val matchScores = state.scores.filter { it.roundId in roundIds }
    val snapshots = state.activity.filter { it.matchId == matchId }
    // Later sources override earlier ones: activity, then round scores, then the live game's players.
    val participants = linkedMapOf<String, Player>()

    snapshots.forEach { participants[it.playerId] = it.player() }
    // Rounds are sorted by number, so a player's entry from the latest round wins.
    matchRounds.forEach { round ->
        matchScores.filter { it.roundId == round.id }.forEach { participants[it.playerId] = it.player() }
    }
    if (state.matchId == matchId) state.players.forEach { participants[it.id] = it }

    // Totals come only from round scores, so a participant with no scores totals 0.
    val totals = participants.keys.associateWith { playerId ->
        matchScores.filter { it.playerId == playerId }.sumOf { it.points }
    }

    // Highest total comes first, and equal totals fall back to player number.
    val reportPlayers = participants.values.sortedWith(
        compareByDescending<Player> { totals[it.id] ?: 0 }.thenBy { it.number },
    ).map { player ->
        val snapshot = snapshots.firstOrNull { it.playerId == player.id }
        // A player without an activity snapshot shows zero time and zero moves.
        ReportPlayer(
            color = player.color.toInt(),
            name = context.playerLabel(player),
            points = signedPoints(totals[player.id] ?: 0),
            activity = context.getString(
                R.string.activity,
                formatTime(snapshot?.elapsedMs ?: 0),
                snapshot?.moves ?: 0L,
            ),
            wins = context.getString(
                R.string.wins,
                matchRounds.count { it.winnerId == player.id },
            ),
        )
    }
    val title = "${context.getString(R.string.match_result)} · " +
        context.getString(R.string.round_count, matchRounds.size)
    // An unknown match gives an empty date, which still leaves a blank third line in the text.
    val createdAt = match?.let {
        SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.getDefault()).format(Date(it.createdAt))
    }.orEmpty()
    val text = buildString {
        appendLine("TelneNex")
        appendLine(title)
        appendLine(createdAt)
        reportPlayers.forEach { player ->
            appendLine()
            appendLine("${player.name}: ${player.points}")
            appendLine(player.wins)
            appendLine(player.activity)
        }
        matchRounds.forEach { round ->
            appendLine()
            // The winner is labelled from their score in that round; with no such score the round
            // shows "—".
            val winner = matchScores
                .firstOrNull { it.roundId == round.id && it.playerId == round.winnerId }
                ?.let { context.playerLabel(it.player()) } ?: "—"
            appendLine(context.getString(R.string.round_winner, round.number, winner))
            matchScores.filter { it.roundId == round.id }
                .sortedBy { it.number }
                .forEach { appendLine("${context.playerLabel(it.player())}: ${signedPoints(it.points)}") }
        }
    }.trimEnd()
    return StatisticsReport(title, createdAt, reportPlayers, text)
}
