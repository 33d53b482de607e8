/*
 * Renders the statistics for one match, either as the summary shown after a round (phase
 * ROUND_SUMMARY) or as a browsable match history. StatisticsScreen derives everything from
 * GameUiState on each recomposition: it picks the match, filters rounds and scores to it, rebuilds
 * the player set, sums totals and ranks players. It then passes slices of that data to the private
 * cards: MatchInfo, MatchSummary, RoundEditCard, RoundCard and PlayerLabel. User actions go back
 * through GameViewModel calls or the navigation callbacks, and sharing goes through
 * StatisticsShare with a report built by statisticsReport. Local state only tracks the share
 * dialog and whether an image is being rendered.
 */
package pl.telnenex.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.telnenex.GameUiState
import pl.telnenex.GameViewModel
import pl.telnenex.R
import pl.telnenex.data.MatchEntity
import pl.telnenex.data.RoundEntity
import pl.telnenex.data.ScoreEntity
import pl.telnenex.domain.Phase
import pl.telnenex.domain.Player
import pl.telnenex.sharing.StatisticsShare
import pl.telnenex.sharing.statisticsReport

/**
 * onEditRound receives a round id. Nothing is cached between recompositions: every list below is
 * recomputed from state, so edited rounds or scores show up at once.
 */
@Composable fun StatisticsScreen(state: GameUiState, vm: GameViewModel, onNewMatch: () -> Unit, onEndMatch: () -> Unit, onEditRound: (String) -> Unit) {
    val t = strings()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Dialog visibility and the image-rendering flag live only in this composition; sharePreparing
    // disables every control in the dialog while it is true.
    var shareMenuVisible by remember { mutableStateOf(false) }
    var sharePreparing by remember { mutableStateOf(false) }
    val summaryView = state.phase == Phase.ROUND_SUMMARY
    val summaryRound = state.rounds.firstOrNull { it.id == state.summaryRoundId }
    // In the round summary the match is taken from the summarised round, falling back to the
    // current match when that round is not found; otherwise the match chosen in MatchInfo, held as
    // statisticsMatchId, is used.
    val selectedMatchId = if (summaryView) summaryRound?.matchId ?: state.matchId else state.statisticsMatchId
    val selectedMatch = state.matches.firstOrNull { it.id == selectedMatchId }
    // Sorting by round number matters: index i of rounds lines up with index i of the per-round
    // places used for the coloured bar and the trend arrow.
    val rounds = state.rounds.filter { it.matchId == selectedMatchId }.sortedBy { it.number }
    // Scores are kept only when their round belongs to the selected match, so totals never mix
    // matches.
    val scores = state.scores.filter { s -> rounds.any { it.id == s.roundId } }
    // Players come from three sources in order: activity records of the match, anyone with a score
    // in its rounds, and, for the current match only, the live player list. A later put with the
    // same id replaces the earlier entry, so live players win for the current match, while players
    // who left still appear through their activity or scores.
    val players = buildMap {
        state.activity.filter { it.matchId == selectedMatchId }.forEach { put(it.playerId, it.player()) }
        rounds.forEach { r -> scores.filter { it.roundId == r.id }.forEach { put(it.playerId, it.player()) } }
        if (selectedMatchId == state.matchId) state.players.forEach { put(it.id, it) }
    }
    // A player with no scores gets 0, because sumOf over an empty list is 0L.
    val totals = players.keys.associateWith { id -> scores.filter { s -> s.playerId == id }.sumOf { s -> s.points } }
    // Higher total comes first; ties are broken by ascending player number, so the order stays
    // stable between recompositions.
    val ranking = players.values.sortedWith(compareByDescending<Player> { totals[it.id] ?: 0L }.thenBy { it.number })
    // Null only when there are no players at all.
    val winningPoints = totals.values.maxOrNull()
    // With no rounds everyone would tie at 0, so no winners are reported; otherwise all players
    // sharing the top total count, e.g. totals 12, 12 and 7 give two winners.
    val matchWinners = if (rounds.isEmpty()) emptyList() else ranking.filter { totals[it.id] == winningPoints }
    // The first configured locale is used for uppercasing the title.
    val locale = LocalConfiguration.current.locales[0]
    Column(Modifier.fillMaxSize()) {
        AppHeader({
            // Title shows the round number in summary view, the generic round summary text if that
            // round is missing, and the match statistics title otherwise.
            Text(
                (if (summaryView) summaryRound?.let { t(R.string.round_number, it.number) } ?: t(R.string.round_summary)
                else t(R.string.match_statistics)).uppercase(locale),
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = { shareMenuVisible = true }, Modifier.testTag("share-statistics")) {
                Icon(Icons.Default.Share, t(R.string.share_statistics))
            }
        }, {
            // Hidden once the match has ended; in summary view it returns to the game, otherwise
            // it leaves the statistics.
            if (!state.matchEnded) IconButton(onClick = { if (summaryView) vm.returnToGame() else vm.closeStatistics() }, Modifier.testTag("close-statistics")) {
                Icon(Icons.Default.Close, t(R.string.close))
            }
        })
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The match picker appears only when browsing statistics, not right after a round.
            if (!summaryView) item { MatchInfo(state, selectedMatchId, vm, t) }
            item { MatchSummary(selectedMatch, t, rounds, matchWinners, winningPoints) }
            if (summaryView && summaryRound != null) item { RoundEditCard(summaryRound, state, onEditRound) }

            // The header widths (16, 58, weighted, 78 and 16 dp) mirror the player rows below so
            // the columns line up.
            item {
                Row(
                    Modifier.fillMaxWidth().background(pale, RoundedCornerShape(16.dp)).padding(vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(Modifier.width(16.dp))
                    Text(t(R.string.place), color = Muted, fontSize = 11.sp, modifier = Modifier.width(58.dp))
                    Text(t(R.string.ranking), color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(t(R.string.total), color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.width(78.dp))
                    Spacer(Modifier.width(16.dp))
                }
            }

            // Place uses competition ranking: one plus the number of players with a strictly
            // higher total, so totals 10, 10 and 5 give places 1, 1 and 3. Items are keyed by
            // player id.
            items(ranking, key = { it.id }) { p ->
                val place = ranking.count { (totals[it.id] ?: 0L) > (totals[p.id] ?: 0L) } + 1
                // For each round, p's place within that round alone, from that round's points
                // rather than the running total; a missing score counts as 0. It reads
                // state.scores directly, matched by round and player id.
                val previous = rounds.map { r -> ranking.count { (state.scores.firstOrNull { s -> s.roundId == r.id && s.playerId == it.id }?.points ?: 0) > (state.scores.firstOrNull { s -> s.roundId == r.id && s.playerId == p.id }?.points ?: 0) } + 1 }
                // Movement is the earlier place minus the latest one over the last two rounds:
                // going from 3rd to 1st gives 2 (up arrow), 1st to 4th gives -3 (down arrow). With
                // fewer than two rounds there is no earlier place and movement is 0.
                val movement = previous.lastOrNull()?.let { last -> previous.dropLast(1).lastOrNull()?.minus(last)?.takeIf { it != 0 } } ?: 0
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp)).padding(vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The arrow column keeps its 16 dp width even without an icon so rows stay
                    // aligned with the header.
                    Row(Modifier.width(16.dp).fillMaxHeight(), Arrangement.Center, Alignment.CenterVertically) {
                        if (movement != 0) {
                            val improved = movement > 0
                            Icon(
                                if (improved) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                contentDescription = t(if (improved) R.string.place_improved else R.string.place_dropped),
                                Modifier.size(16.dp),
                                tint = if (improved) green else red
                            )
                        }
                    }
                    Column(Modifier.width(58.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(place.toString(), fontWeight = FontWeight.Bold)
                        // One equal-width segment per round, in round order, coloured through
                        // player() from that round's place; with many rounds the segments shrink
                        // to fit the fixed 32 dp.
                        Row(Modifier.width(32.dp).height(10.dp).clip(RoundedCornerShape(3.dp)), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            rounds.indices.forEach { i ->
                                Box(Modifier.height(10.dp).weight(1f).background(player(previous[i]), RoundedCornerShape(1.dp)))
                            }
                        }
                    }
                    // Shown as archived when no activity record for this player in this match is
                    // active, which also covers players known only through their scores.
                    PlayerLabel(p, Modifier.padding(horizontal = 4.dp).weight(1f), state.activity.none { it.playerId == p.id && it.matchId == selectedMatchId && it.active })
                    // Leaders' totals are highlighted only once at least one round exists,
                    // matching how matchWinners is derived.
                    Text(signed(totals[p.id] ?: 0L), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = if (rounds.isNotEmpty() && totals[p.id] == totals.values.maxOrNull()) Orange else MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.End, modifier = Modifier.width(78.dp))
                    Spacer(Modifier.width(16.dp))
                }
            }
            // One centred hint line explains both the place column and the trend arrows.
            item { Text("${t(R.string.place_hint)} \u00b7 ${t(R.string.place_trend_hint)}", color = Muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) }

            // Compact one-line recap of the ranking in the same order, with names falling back to
            // the player number.
            if (rounds.isNotEmpty()) item {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    HorizontalDivider(Modifier.fillMaxWidth(.78f))
                    Text(
                        ranking.joinToString(" \u2022 ") { p ->
                            val name = p.name.ifBlank { p.number.toString() }
                            val points = totals[p.id] ?: 0L
                            "$name: ${localizedPointsText(points, t(R.string.points), t(R.string.points_many))}"
                        },
                        fontSize = 12.sp,
                        color = Muted,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 17.sp,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp)
                    )
                }
            }

            // Round history appears only when browsing, newest round first.
            if (!summaryView) {
                item { Text(t(R.string.round_history), fontWeight = FontWeight.Bold) }
                items(rounds.reversed(), key = { it.id }) { r ->
                    RoundCard(r, scores.filter { it.roundId == r.id }, onEditRound)
                }
            }

            item {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Ending actions exist only for the current, unfinished match; in summary view
                    // the end-match button lives in the bottom panel instead.
                    if (selectedMatchId == state.matchId && !state.matchEnded) {
                        if (!summaryView) OutlinedButton(onClick = onEndMatch, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(t(R.string.end_match_caps)) }
                        // endMatch is called before onNewMatch so the current match is closed
                        // before moving on to a new one.
                        OutlinedButton(onClick = { vm.endMatch(); onNewMatch() }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(t(R.string.close_match_new)) }
                    }
                }
            }
        }
        // Placed outside the LazyColumn, which takes weight 1f, so this panel stays pinned under
        // the scrolling list.
        if (summaryView && selectedMatchId == state.matchId && !state.matchEnded) Column(Modifier.fillMaxWidth().background(Panel).padding(16.dp, 8.dp), verticalArrangement = Arrangement.Top) {
            Button(onClick = vm::nextRound, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !state.busy) { Text(t(R.string.next_round)) }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                TextButton(onClick = vm::returnToGame) { Text(t(R.string.back_game_caps), fontSize = 12.sp) }
                TextButton(onClick = onEndMatch, enabled = !state.busy) { Text(t(R.string.end_match_caps), fontSize = 12.sp) }
            }
        }
    }
    // Both share paths build the report from the same state and selectedMatchId at the moment of
    // the click.
    if (shareMenuVisible) AlertDialog(
        // The dialog stays open while an image is being prepared.
        onDismissRequest = { if (!sharePreparing) shareMenuVisible = false },
        confirmButton = { TextButton(onClick = { shareMenuVisible = false }, enabled = !sharePreparing) { Text(t(R.string.close)) } },
        title = { Text(t(R.string.share_statistics)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = {
                        val report = statisticsReport(context, state, selectedMatchId)
                        sharePreparing = true
                        scope.launch {
                            // The report is built on the main thread; only image rendering runs on
                            // Dispatchers.IO, and imageIntent runs back on the scope's dispatcher.
                            // An exception from rendering or intent creation turns into the
                            // share_failed message and leaves the dialog open; success opens a
                            // chooser and closes the dialog.
                            runCatching { StatisticsShare.imageIntent(context, report, withContext(Dispatchers.IO) { StatisticsShare.renderImages(context, report) }) }
                                .onSuccess { intent -> context.startActivity(Intent.createChooser(intent, t(R.string.share_statistics))); shareMenuVisible = false }
                                .onFailure { vm.message(R.string.share_failed) }
                            // Reset after either outcome so the dialog's buttons and dismissal
                            // work again.
                            sharePreparing = false
                        }
                    },
                    Modifier.fillMaxWidth().testTag("share-image"),
                    enabled = !sharePreparing
                ) {
                    // While rendering, the button shows a small spinner and the preparing text
                    // instead of its icon and label.
                    if (sharePreparing) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(t(R.string.share_preparing))
                    } else {
                        Icon(Icons.Default.Image, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(t(R.string.share_image))
                    }
                }
                OutlinedButton(
                    onClick = {
                        try {
                            // The text share runs synchronously; only a missing chooser target is
                            // caught and reported, and the dialog then stays open.
                            context.startActivity(Intent.createChooser(StatisticsShare.textIntent(statisticsReport(context, state, selectedMatchId)), t(R.string.share_statistics)))
                            shareMenuVisible = false
                        } catch (_: ActivityNotFoundException) {
                            vm.message(R.string.share_failed)
                        }
                    },
                    Modifier.fillMaxWidth().testTag("share-text"),
                    enabled = !sharePreparing
                ) {
                    Icon(Icons.Default.Share, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(t(R.string.share_text))
                }
            }
        }
    )
}

/**
 * Row with a colour dot and "number name", or only the number when the name is blank; when
 * archived, a small note appears under the label.
 */
@Composable private fun PlayerLabel(p: Player, modifier: Modifier = Modifier, archived: Boolean = false) {
    val t = strings()
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(16.dp).background(Color(p.color), CircleShape))
        Column(Modifier.padding(start = 10.dp)) {
            val label = if (p.name.isNotBlank()) "${p.number} ${p.name}" else p.number.toString()
            Text(label, fontSize = 28.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
            if (archived) Text(t(R.string.archived_player), color = Muted, fontSize = 10.sp)
        }
    }
}

/**
 * Fixed-width centred text cell; width is given in dp.
 */
@Composable private fun TableCell(text: String, width: Int) = Text(text, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.width(width.dp))

/**
 * Lists every match as a selectable row; picking one calls vm.statisticsMatch, and the choice
 * comes back as state.statisticsMatchId.
 */
@Composable private fun MatchInfo(state: GameUiState, selectedMatchId: String, vm: GameViewModel, t: UiStrings) {
    Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Newest match first; choosing one shows its statistics.
        state.matches.sortedByDescending { it.createdAt }.forEach { match ->
            val status = when {
                // An ended match is labelled ended even if its id is still the current match id;
                // other matches get no status.
                match.endedAt != null -> t(R.string.ended_match)
                match.id == state.matchId -> t(R.string.current_match)
                else -> null
            }
            Row(
                Modifier.fillMaxWidth().selectable(match.id == selectedMatchId, onClick = { vm.statisticsMatch(match.id) }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so taps are handled by the whole row through selectable, not by
                // the radio button alone.
                RadioButton(selected = match.id == selectedMatchId, onClick = null)
                Column(Modifier.padding(start = 8.dp)) {
                    Text(matchDate(match.createdAt), fontWeight = FontWeight.Bold)
                    // The count covers all rounds of that match in state, not only those of the
                    // selected match.
                    Text(listOfNotNull(status, t(R.string.round_count, state.rounds.count { it.matchId == match.id })).joinToString(" \u00b7 "), color = Muted, fontSize = 12.sp)
                }
            }
        }
        // An ended match offers no way back to the table, so a new one is started from here.
        if (state.matchEnded) Button(onClick = vm::newMatch, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(t(R.string.start_new_match)) }
    }
}

/**
 * winners and winningPoints come from StatisticsScreen; an empty winners list shows the no-rounds
 * text instead of the trophy line.
 */
@Composable private fun MatchSummary(match: MatchEntity?, t: UiStrings, rounds: List<RoundEntity>, winners: List<Player>, winningPoints: Long?) {
    Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t(R.string.match_result), fontWeight = FontWeight.Bold)
        match?.let { Text(matchDate(it.createdAt), color = Muted, fontSize = 12.sp) }
        Text(t(R.string.round_count, rounds.size))
        if (winners.isEmpty()) Text(t(R.string.no_rounds), color = Muted)
        else Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.EmojiEvents, null, tint = Orange)
            Text(
                "${t(R.string.leaders)}: ${winners.joinToString(", ") { it.name.ifBlank { it.number.toString() } }} \u00b7 " +
                    localizedPointsText(winningPoints ?: 0L, t(R.string.points), t(R.string.points_many)),
                Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Round table for the summary view, built from state.scores for this round in player-number order.
 */
@Composable private fun RoundEditCard(round: RoundEntity, state: GameUiState, onEditRound: (String) -> Unit) {
    val t = strings()
    Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t(R.string.player), Modifier.weight(1f), color = Muted, fontSize = 12.sp)
            TableCell(t(R.string.rack_label), 80)
            TableCell(t(R.string.total), 80)
        }
        state.scores.filter { it.roundId == round.id }.sortedBy { it.number }.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlayerLabel(s.player(), Modifier.weight(1f))
                // The round winner has no rack value, so a dash is shown instead.
                TableCell(if (s.playerId == round.winnerId) "\u2014" else s.rack.toString(), 80)
                Box(Modifier.width(80.dp), contentAlignment = Alignment.Center) {
                    Text(signed(s.points), fontWeight = FontWeight.Bold, color = if (s.playerId == round.winnerId) Orange else Color.White)
                }
            }
        }
        TextButton(onClick = { onEditRound(round.id) }) { Text(t(R.string.edit_round)) }
    }
}

/** The count with the word for one point when it is 1 or -1, and the plural form otherwise. */
internal fun localizedPointsText(points: Long, one: String, many: String): String =
    "$points ${if (points == 1L || points == -1L) one else many}"

/**
 * History card for one round; the caller has already filtered scores to this round.
 */
@Composable private fun RoundCard(round: RoundEntity, scores: List<ScoreEntity>, onEdit: (String) -> Unit) {
    val t = strings()
    Column(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val winnerScore = scores.firstOrNull { it.playerId == round.winnerId }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.EmojiEvents, null, tint = Orange)
            // Winner label falls back from name to player number when the name is blank, and to a
            // dash when no score matches winnerId.
            Text(t(R.string.round_winner, round.number, winnerScore?.name?.let { if (it.isBlank()) winnerScore.number.toString() else it } ?: "\u2014"), fontWeight = FontWeight.Bold)
        }
        scores.sortedBy { it.number }.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlayerLabel(s.player(), Modifier.weight(1f))
                Text(signed(s.points), fontWeight = FontWeight.Bold, color = if (s.playerId == round.winnerId) Orange else Color.White)
            }
        }
        TextButton(onClick = { onEdit(round.id) }) { Text(t(R.string.edit_round)) }
    }
}

/**
 * Positive values get an explicit plus; zero stays "0" and negatives keep their own minus, e.g. 5
 * becomes "+5" and -3 stays "-3".
 */
private fun signed(value: Long): String = if (value > 0) "+$value" else value.toString()

/**
 * Epoch milliseconds formatted as day.month.year · hour:minute in 24-hour time, with the default
 * locale and time zone; a new formatter is created per call.
 */
private fun matchDate(value: Long): String = SimpleDateFormat("dd.MM.yyyy \u00b7 HH:mm", Locale.getDefault()).format(Date(value))
