/*
 * Draws the app's single screen from a GameUiState snapshot and sends each user action to
 * GameViewModel, which produces the next state. MainContent picks one panel from the loading flag,
 * the settings flag and the phase, then layers the snackbar, the confirmation dialogs and the
 * monetization prompt over it. Ring is shared by the table, the player editor and the scoring
 * panels: it fits a square into the space it gets, places markers at markerPositions and takes
 * whole-ring gestures through a modifier. Panels keep only field text, drafts and dialog flags in
 * remember. Settings edits stay in a local draft until Save.
 */
package pl.telnenex.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.core.content.IntentCompat
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.telnenex.GameUiState
import pl.telnenex.GameViewModel
import pl.telnenex.MainActivity
import pl.telnenex.R
import pl.telnenex.domain.AlarmStyle
import pl.telnenex.domain.Phase
import pl.telnenex.domain.Player
import pl.telnenex.domain.ScoreDraft
import pl.telnenex.domain.SpeechMode
import pl.telnenex.domain.angleFromTouch
import pl.telnenex.domain.clockRotation
import pl.telnenex.domain.clockwiseRotation
import pl.telnenex.domain.formatTime
import pl.telnenex.domain.markerPositions
import pl.telnenex.domain.playerPalette
import pl.telnenex.domain.shortestRotation
import pl.telnenex.sharing.playerLabel

/** The app's one screen: table, settings, player editor, scoring and statistics. */
@Composable
fun MainContent(activity: MainActivity, ui: GameUiState) {
    // The activity's ViewModelStore hands out the instance MainActivity already holds.
    val vm = remember(activity) { ViewModelProvider(activity)[GameViewModel::class.java] }
    // t is called with a string resource id, plus format arguments where needed, to get display
    // text.
    val t = strings()
    // Remembered without a key, so the host and any snackbar it is showing survive recomposition.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // These flags use plain remember rather than saved state, so an open confirmation closes if
    // the composition is rebuilt.
    var confirmNew by remember { mutableStateOf(false) }
    var confirmEnd by remember { mutableStateOf(false) }
    // Cleared at once, so each message is shown one time; the snackbar runs in the outer scope so
    // clearing does not cancel it.
    LaunchedEffect(ui.message) {
        val message = ui.message ?: return@LaunchedEffect
        scope.launch { snackbar.showSnackbar(t(message)) }
        // Clearing sets ui.message to null, which restarts this effect, and the early return above
        // then ends it.
        vm.clearMessage()
    }
    RummiTheme {
        Box(Modifier.fillMaxSize().background(Background).safeDrawingPadding()) {
            // The order of branches matters. Before loading nothing else is drawn, and an open
            // settings panel hides every phase. ROUND_SUMMARY and STATISTICS share one screen, and
            // any other phase falls through to the table.
            when {
                !ui.loaded -> Text(t(R.string.loading), Modifier.align(Alignment.Center), color = Muted)
                ui.settingsOpen -> SettingsPanel(ui, vm)
                ui.phase == Phase.PLAYER_EDIT -> PlayerEditor(ui, vm)
                ui.phase == Phase.SCORE_ENTRY -> ScoringPanel(ui, vm)
                ui.phase == Phase.ROUND_SUMMARY || ui.phase == Phase.STATISTICS -> StatisticsScreen(
                    ui, vm, onNewMatch = { confirmNew = true }, onEndMatch = { confirmEnd = true }, onEditRound = vm::editRound
                )
                else -> TablePanel(ui, vm)
            }
            // Placed after the panel in the same Box, so it draws on top at the bottom edge.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
        // Both dialogs clear their flag before the view model acts, because ConfirmDialog calls
        // onDismiss first.
        if (confirmNew) ConfirmDialog(R.string.new_match_title, R.string.new_match_body, { confirmNew = false }) { vm.newMatch() }
        if (confirmEnd) ConfirmDialog(R.string.end_match_title, R.string.end_match_body, { confirmEnd = false }) { vm.endMatch() }
        // Held back until loading finishes, so the prompt never appears over the loading text.
        if (ui.loaded) MonetizationAudiencePrompt()
    }
}

/** A bar with a title area on the left and actions on the right. */
@Composable
internal fun AppHeader(start: @Composable RowScope.() -> Unit, end: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().background(Panel).padding(horizontal = 16.dp, vertical = 4.dp).heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the title area all the width the actions leave, which pushes the
        // actions to the right edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = start)
        Row(verticalAlignment = Alignment.CenterVertically, content = end)
    }
}

/**
 * A confirm and cancel dialog built from two string resources. Confirming runs onDismiss and then
 * onConfirm. Cancel and taps outside the dialog only run onDismiss.
 */
@Composable
private fun ConfirmDialog(title: Int, body: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val t = strings()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(t(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t(R.string.cancel)) } },
        title = { Text(t(title)) },
        text = { Text(t(body)) },
    )
}

/**
 * The seats around a circle, each player's marker at [markerPositions]. Gestures on the whole ring
 * come in through [modifier]; [onMarker] makes the markers themselves tappable.
 */
@Composable
internal fun Ring(
    players: List<Player>,
    highlightId: String?,
    showNumbers: Boolean,
    modifier: Modifier = Modifier,
    ringColor: Color = Muted,
    onMarker: ((Player) -> Unit)? = null,
    center: @Composable (side: Dp) -> Unit,
) {
    val t = strings()
    BoxWithConstraints(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        // The ring is a square whose side is the smaller of the available width and height; 360 by
        // 600 dp gives 360 dp. Callers inside scrolling columns cap the height so this minimum
        // stays finite.
        val side = min(maxWidth.value, maxHeight.value).dp
        val markerSize = 52.dp
        val density = LocalDensity.current
        val sidePx = with(density) { side.toPx() }
        // The radius runs through the marker centres: half the side, minus half a marker so
        // markers stay inside, minus a 14 dp margin. A 360 dp side gives 180 − 26 − 14 = 140 dp.
        val radiusPx = with(density) { (side / 2 - markerSize / 2 - 14.dp).toPx() }
        // The points are used below as pixel offsets from the square's top-left corner. getValue
        // fails if any player has no entry.
        val positions = markerPositions(players, sidePx, sidePx, radiusPx)
        Box(modifier.size(side), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // The drawn circle uses the same radius as the markers, so it passes through their
                // centres.
                drawCircle(ringColor, radius = radiusPx, center = Offset(size.width / 2f, size.height / 2f), style = Stroke(6.dp.toPx()))
            }
            // The centre content is drawn before the markers, so markers overlap it where the two
            // meet.
            center(side)
            players.forEach { p ->
                val point = positions.getValue(p.id)
                val active = p.id == highlightId
                val labelWidth = 96.dp
                Column(
                    Modifier.align(Alignment.TopStart).width(labelWidth).offset {
                        // Shifts the 96 dp column left by half its width and up by half a marker,
                        // so the marker's centre lands on the point and the name hangs below it.
                        IntOffset((point.x - (labelWidth / 2).toPx()).roundToInt(), (point.y - (markerSize / 2).toPx()).roundToInt())
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(markerSize).background(Color(p.color), CircleShape)
                            .border(if (active) 4.dp else 1.dp, if (active) Color.White else Background, CircleShape)
                            .semantics { contentDescription = t(R.string.player_label, p.number) }
                            .let { if (onMarker != null) it.clickable { onMarker(p) } else it },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The number is drawn in black bold so it stays readable on the player's
                        // colour.
                        if (showNumbers) Text(p.number.toString(), color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    }
                    // A blank name leaves out the label line entirely.
                    if (p.name.isNotBlank()) Text(
                        p.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, color = if (active) Color.White else Muted,
                    )
                }
            }
        }
    }
}

/** A ring modifier: one clean tap inside the circle, also offered to accessibility and tests. */
private fun Modifier.ringTap(description: String, onTap: () -> Unit): Modifier = this
    .semantics { contentDescription = description; onClick { onTap(); true } }
    .pointerInput(Unit) {
        // The hit test accepts only points within the circle inscribed in the box. In a 300 px
        // square, points up to 150 px from the centre count, so taps in the corners are ignored.
        singleRingTap(
            hit = { x, y -> hypot(x - size.width / 2f, y - size.height / 2f) <= min(size.width, size.height) / 2f },
            onTap = onTap,
        )
    }

/**
 * The table view: header, navigation buttons, the ring with a turning clock in its centre, a hint
 * for the phase, and the pause or resume button.
 */
@Composable
private fun TablePanel(ui: GameUiState, vm: GameViewModel) {
    val t = strings()
    // Null when activeId matches no player; then the clock aims for angle 0 and the ring is drawn
    // in Muted.
    val active = ui.players.firstOrNull { it.id == ui.activeId }
    // The clock faces the active player; a pass turns it forward, anything else the short way.
    val target = clockRotation(active?.angle ?: 0f)
    // Starts at the target and is then moved relative to its own last value, so each turn begins
    // from where the clock stands.
    var rotation by remember { mutableFloatStateOf(target) }
    // Lets the effect, keyed only on target, read the current phase when a new target arrives,
    // without restarting when only the phase changes.
    val clockPhase by rememberUpdatedState(ui.clockPhase)
    LaunchedEffect(target) {
        // Only a change of target runs this, so a phase change alone leaves the clock where it is.
        rotation = if (clockPhase == Phase.RUNNING) clockwiseRotation(rotation, target) else shortestRotation(rotation, target)
    }
    // Eases the drawn angle toward rotation over 600 ms whenever rotation changes.
    val angle by animateFloatAsState(rotation, tween(600), label = "clock")
    Column(Modifier.fillMaxSize()) {
        AppHeader({
            Text(t(R.string.app_name), fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }, {
            IconButton(onClick = vm::showSettings) { Icon(Icons.Default.Settings, t(R.string.settings)) }
        })
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = vm::openEditor) { Text(t(R.string.edit_players)) }
            // Scoring cannot be opened once the match has ended.
            TextButton(onClick = vm::openScoring, enabled = !ui.matchEnded) { Text(t(R.string.scoring_caps)) }
            TextButton(onClick = vm::showStatistics) { Text(t(R.string.statistics_caps)) }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Ring(
                ui.players, ui.activeId, ui.settings.showPlayerNumbers,
                Modifier.ringTap(t(R.string.clock_description), vm::tapCircle),
                ringColor = active?.let { Color(it.color) } ?: Muted,
            ) { side ->
                Column(Modifier.graphicsLayer { rotationZ = angle }, horizontalAlignment = Alignment.CenterHorizontally) {
                    // The font size grows with the ring: a 330 dp side gives 60 sp, and the 72 sp
                    // cap applies from a 396 dp side upward.
                    ClockText(formatTime(ui.remainingMs), ui.phase, ui.settings.alarm, (side.value / 5.5f).coerceAtMost(72f).sp)
                    if (ui.phase == Phase.READY) Text(t(R.string.tap_turn), color = Muted, fontSize = 12.sp)
                }
            }
        }
        val hint = when (ui.phase) {
            Phase.RUNNING -> R.string.running_hint
            Phase.PAUSED -> R.string.paused_hint
            Phase.TIME_EXPIRED -> R.string.expired_hint
            else -> R.string.ready_hint
        }
        Text(t(hint), Modifier.fillMaxWidth().padding(horizontal = 24.dp), color = Muted, textAlign = TextAlign.Center)
        // Keeps at least 48 dp of height even in phases with no button, so the layout above does
        // not jump when the phase changes.
        Box(Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
            when (ui.phase) {
                Phase.RUNNING -> OutlinedButton(onClick = vm::pause) { Text(t(R.string.pause)) }
                Phase.PAUSED -> Button(onClick = vm::resume) { Text(t(R.string.resume)) }
                else -> Unit
            }
        }
    }
}

/** The remaining time; once it is up it pulses, blinks or stays steady as the settings say. */
@Composable
private fun ClockText(time: String, phase: Phase, alarm: AlarmStyle, size: TextUnit) {
    // A delay-driven beat rather than an infinite transition, so the alarm leaves idle frames
    // between beats.
    val alarming = phase == Phase.TIME_EXPIRED && alarm != AlarmStyle.NO_BLINK
    // beat flips every 500 ms while alarming. A change in alarming restarts the effect, which
    // resets beat to false first.
    var beat by remember { mutableStateOf(false) }
    LaunchedEffect(alarming) { beat = false; while (alarming) { delay(500); beat = !beat } }
    // pulse eases to 1 on beats and back to 0 between them over 450 ms, which finishes inside each
    // 500 ms beat.
    val pulse by animateFloatAsState(if (alarming && alarm == AlarmStyle.PULSE && beat) 1f else 0f, tween(450), label = "pulse")
    // The text grows by up to 15 percent at the peak of a pulse.
    val scale = 1f + 0.15f * pulse
    val alpha = when {
        !alarming -> 1f
        // PULSE fades between 0.6 and full opacity along with the pulse. BLINK hides the text
        // completely on every other beat.
        alarm == AlarmStyle.PULSE -> 0.6f + 0.4f * pulse
        else -> if (beat) 0f else 1f
    }
    Text(
        time,
        Modifier.graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha },
        fontSize = size,
        fontWeight = FontWeight.Bold,
        color = when (phase) {
            // The colour follows the phase even when the alarm is set to NO_BLINK, so expired time
            // is still shown in red.
            Phase.TIME_EXPIRED -> red
            Phase.PAUSED -> Muted
            else -> Color.White
        },
    )
}

/**
 * Shows ui.editingPlayers rather than ui.players. Save calls saveEditor, and the header button
 * calls cancelEditor.
 */
@Composable
private fun PlayerEditor(ui: GameUiState, vm: GameViewModel) {
    val t = strings()
    val players = ui.editingPlayers
    val selected = ui.displayPlayer
    // The drag handler is installed once through pointerInput(Unit). This lets it read the
    // currently selected id instead of the one from the first composition.
    val selectedId by rememberUpdatedState(selected?.id)
    Column(Modifier.fillMaxSize()) {
        AppHeader({ Text(t(R.string.player_setup), fontWeight = FontWeight.Bold) }, {
            TextButton(onClick = vm::cancelEditor) { Text(t(R.string.cancel_edit)) }
        })
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                Ring(
                    players, selected?.id, true,
                    // A drag anywhere on the ring moves the selected seat to the finger.
                    Modifier.pointerInput(Unit) {
                        detectDragGestures { change, _ ->
                            change.consume()
                            // Converts the finger's offset from the ring box's centre into an
                            // angle. Every drag event sets it, so the seat follows the finger;
                            // with no selection the drag does nothing.
                            selectedId?.let { id -> vm.setAngle(id, angleFromTouch(change.position.x - size.width / 2f, change.position.y - size.height / 2f)) }
                        }
                    },
                    onMarker = { vm.selectEditor(it.id) },
                ) { _ -> Text(t(R.string.drag_hint), Modifier.width(140.dp), color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center) }
            }
            // The details form appears only while a player is selected.
            if (selected != null) PlayerDetails(selected, players, vm)
            FlowButtons {
                // Adding is allowed only below six players, and removing only above two.
                OutlinedButton(onClick = vm::addEditorPlayer, enabled = players.size < 6) { Text(t(R.string.add_player)) }
                OutlinedButton(onClick = vm::removeEditorPlayer, enabled = players.size > 2) { Text(t(R.string.remove)) }
                OutlinedButton(onClick = vm::distributePlayers) { Text(t(R.string.distribute)) }
                OutlinedButton(onClick = vm::defaultLayout) { Text(t(R.string.default_four)) }
            }
        }
        Button(onClick = vm::saveEditor, Modifier.fillMaxWidth().padding(16.dp, 8.dp).heightIn(min = 48.dp)) { Text(t(R.string.save)) }
    }
}

@Composable
private fun PlayerDetails(player: Player, players: List<Player>, vm: GameViewModel) {
    val t = strings()
    // Local text keyed on the player, so typing is not reset by the round trip through the state.
    var name by remember(player.id) { mutableStateOf(player.name) }
    // Kept as text so partial or invalid input can sit in the field while it is being typed.
    var number by remember(player.id) { mutableStateOf(player.number.toString()) }
    val parsed = number.toIntOrNull()
    val numberError = when {
        // Empty text, "0" or "100" count as invalid, while "07" parses to 7 and is accepted.
        parsed == null || parsed !in 1..99 -> R.string.invalid_number
        // The duplicate check compares against every other player in the working list, so a
        // player's own number never clashes with itself.
        players.any { it.id != player.id && it.number == parsed } -> R.string.duplicate_number
        else -> null
    }
    Column(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t(R.string.player_details), fontWeight = FontWeight.Bold)
        SettingsField(name, t(R.string.player_name), null, number = false) {
            // Strips line breaks and caps the name at 24 characters. Each keystroke is sent to the
            // view model straight away.
            name = it.replace("\n", "").take(24); vm.updatePlayer(player.copy(name = name))
        }
        SettingsField(number, t(R.string.player_number), numberError?.let { t(it) }, number = true) { text ->
            number = text.filter(Char::isDigit).take(2)
            // Only numbers in 1..99 reach the view model; empty or zero entries stay local and
            // show the error.
            number.toIntOrNull()?.takeIf { it in 1..99 }?.let { vm.updatePlayer(player.copy(number = it)) }
        }
        Text(t(R.string.player_color), color = Muted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The swatch equal to the player's colour gets a 3 dp white ring. A colour outside
            // playerPalette highlights no swatch.
            playerPalette.forEachIndexed { index, color ->
                Box(
                    Modifier.size(40.dp).background(Color(color), CircleShape)
                        .border(if (player.color == color) 3.dp else 0.dp, Color.White, CircleShape)
                        .semantics { contentDescription = t(R.string.color_description, index + 1) }
                        .clickable { vm.updatePlayer(player.copy(color = color)) }
                )
            }
        }
    }
}

/**
 * The scoring view. Typed and spoken racks both end in vm.enterRack, and each dialog closes itself
 * after applying.
 */
@Composable
private fun ScoringPanel(ui: GameUiState, vm: GameViewModel) {
    val t = strings()
    val draft = ui.draft
    var rackOpen by remember { mutableStateOf(false) }
    var voiceOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        AppHeader({ Text(t(R.string.round_scores), fontWeight = FontWeight.Bold) }, {
            TextButton(onClick = vm::closeScoring) { Text(t(R.string.close_scores)) }
        })
        if (draft != null) ScoringBody(ui, draft, vm, onRack = { rackOpen = true }, onVoice = { voiceOpen = true })
        // Disabled while the view model is busy or there is no draft. The label switches to the
        // saving text at the same time.
        Button(onClick = vm::saveRound, Modifier.fillMaxWidth().padding(16.dp, 8.dp).heightIn(min = 48.dp), enabled = !ui.busy && draft != null) {
            Text(t(if (ui.busy) R.string.saving else R.string.save_round))
        }
    }
    if (rackOpen) RackDialog(ui, onDismiss = { rackOpen = false }, onSave = { vm.enterRack(it); rackOpen = false })
    // The voice dialog needs the draft for the selected player's id, so it stays hidden without
    // one.
    if (voiceOpen && draft != null) VoiceScoreDialog(draft.selectedPlayerId, onDismiss = { voiceOpen = false }, onApply = { vm.enterRack(it); voiceOpen = false })
}

@Composable
private fun ColumnScope.ScoringBody(ui: GameUiState, draft: ScoreDraft, vm: GameViewModel, onRack: () -> Unit, onVoice: () -> Unit) {
    val t = strings()
    val context = LocalContext.current
    val selected = draft.inputs.firstOrNull { it.player.id == draft.selectedPlayerId }
    // The winner takes the sum of the other players' racks.
    val winnerTotal = draft.inputs.filter { it.player.id != draft.winnerId }.sumOf { it.rack ?: 0 }
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            Ring(
                draft.inputs.map { it.player }, draft.selectedPlayerId, ui.settings.showPlayerNumbers,
                // A tap on the ring confirms the selected rack and moves to the next player.
                Modifier.ringTap(t(R.string.next_score), vm::tapCircle),
                onMarker = { vm.selectScoring(it.id) },
            ) { side ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (selected?.player?.id == draft.winnerId) "+$winnerTotal" else selected?.rack?.toString() ?: "\u2014",
                        fontSize = (side.value / 6f).coerceAtMost(48f).sp, fontWeight = FontWeight.Bold,
                    )
                    Text(t(R.string.next_score), color = Muted, fontSize = 12.sp)
                }
            }
        }
        Text(t(R.string.score_hint), Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        draft.inputs.forEach { input ->
            val winner = input.player.id == draft.winnerId
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp)
                    .background(if (input.player.id == draft.selectedPlayerId) pale else Panel, RoundedCornerShape(12.dp))
                    .clickable { vm.selectScoring(input.player.id) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(16.dp).background(Color(input.player.color), CircleShape))
                Text(
                    context.playerLabel(input.player),
                    Modifier.weight(1f).padding(horizontal = 10.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (winner) {
                    Icon(Icons.Default.EmojiEvents, null, tint = Orange)
                    Text("${t(R.string.winner)} +$winnerTotal", color = Orange, fontWeight = FontWeight.Bold)
                } else {
                    Text(input.rack?.toString() ?: t(R.string.missing_score), color = if (input.rack == null) Muted else Color.White, fontWeight = FontWeight.Bold)
                    // The check mark appears only after the rack has been confirmed.
                    if (input.confirmed) Icon(Icons.Default.Check, t(R.string.confirmed), Modifier.padding(start = 6.dp).size(18.dp), tint = green)
                }
            }
        }
        if (selected != null) FlowButtons {
            listOf(-10, -1, 1, 10).forEach { delta ->
                OutlinedButton(onClick = { vm.adjustRack(delta) }, enabled = selected.player.id != draft.winnerId) { Text(if (delta > 0) "+$delta" else "$delta") }
            }
            OutlinedButton(onClick = onRack) { Text(t(R.string.type_number)) }
            OutlinedButton(onClick = onVoice) { Text(t(R.string.voice_listen)) }
            OutlinedButton(onClick = vm::selectWinner) { Text(t(R.string.choose_winner_button)) }
        }
    }
}

/** Buttons that wrap onto more lines when the row is full. */
@Composable
internal fun FlowButtons(content: @Composable () -> Unit) {
    // Centres each line of buttons, with 8 dp between buttons and 4 dp between lines.
    FlowRow(
        Modifier.fillMaxWidth().padding(16.dp, 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

@Composable
private fun SettingsPanel(ui: GameUiState, vm: GameViewModel) {
    val t = strings()
    // The draft is a copy of the settings at the moment the panel opens. It has no key, so later
    // changes to ui.settings do not reach it while the panel stays open.
    var draft by remember { mutableStateOf(ui.settings) }
    var seconds by remember { mutableStateOf(ui.settings.turnSeconds.toString()) }
    var confirmClear by remember { mutableStateOf(false) }
    // Valid lengths run from 1 to 5999 seconds. An empty field, "0" or "6000" all count as
    // invalid.
    val secondsValid = seconds.toIntOrNull()?.let { it in 1..5999 } == true
    // A cancelled pick returns null, which is ignored.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::importSound) }
    // Ignores a result with no data or no picked URI, so cancelling leaves the current sound
    // unchanged.
    val systemPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
            ?.let(vm::selectSystemSound)
    }
    Column(Modifier.fillMaxSize()) {
        AppHeader({ Text(t(R.string.settings), fontWeight = FontWeight.Bold) }, {
            TextButton(onClick = vm::closeSettings) { Text(t(R.string.close)) }
        })
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SettingsField(seconds, t(R.string.turn_limit), if (secondsValid) null else t(R.string.invalid_seconds), number = true) {
                // Keeps digits only, at most five. A value such as 99999 can be typed and is then
                // flagged by secondsValid.
                seconds = it.filter(Char::isDigit).take(5)
            }
            Text(t(R.string.duration_help), color = Muted, fontSize = 12.sp)
            Toggle(t(R.string.sound), draft.sound) { draft = draft.copy(sound = it) }
            Toggle(t(R.string.vibration), draft.vibration) { draft = draft.copy(vibration = it) }
            Toggle(t(R.string.beep_five), draft.beepAtFive) { draft = draft.copy(beepAtFive = it) }
            Toggle(t(R.string.beep_zero), draft.beepAtZero) { draft = draft.copy(beepAtZero = it) }
            Text(t(R.string.beep_help), color = Muted, fontSize = 12.sp)
            // The sound source is stored at once by the pickers, so it is shown from the saved settings.
            Text(ui.settings.customSoundName.ifBlank { t(R.string.default_sound) }, Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
            Text(t(R.string.custom_sound_help), color = Muted, fontSize = 12.sp)
            FlowButtons {
                // If no app can open documents, the launch throws, and the error is shown as a
                // message instead.
                OutlinedButton(onClick = {
                    try { filePicker.launch(arrayOf("audio/*")) } catch (_: ActivityNotFoundException) { vm.message(R.string.custom_sound_failed) }
                }, enabled = !ui.busy) { Text(t(R.string.choose_sound)) }
                OutlinedButton(onClick = {
                    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, t(R.string.system_sound))
                    ui.settings.systemSoundUri.takeIf { it.isNotBlank() }
                        ?.let { intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(it)) }
                    try { systemPicker.launch(intent) } catch (_: ActivityNotFoundException) { vm.message(R.string.system_picker_unavailable) }
                }) { Text(t(R.string.system_sound)) }
                OutlinedButton(onClick = vm::previewSound) { Text(t(R.string.preview_sound)) }
            }
            Text(t(R.string.after_expiry), Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
            // Each style is paired with its label. The radio button that matches draft.alarm is
            // shown as selected.
            listOf(AlarmStyle.PULSE to R.string.pulse, AlarmStyle.BLINK to R.string.blink, AlarmStyle.NO_BLINK to R.string.no_blink).forEach { (style, label) ->
                Choice(t(label), draft.alarm == style) { draft = draft.copy(alarm = style) }
            }
            Toggle(t(R.string.keep_screen), draft.keepScreenOn) { draft = draft.copy(keepScreenOn = it) }
            Toggle(t(R.string.winner_starts), draft.winnerStarts) { draft = draft.copy(winnerStarts = it) }
            Toggle(t(R.string.show_player_numbers), draft.showPlayerNumbers) { draft = draft.copy(showPlayerNumbers = it) }
            Text(t(R.string.speech_title), Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
            listOf(SpeechMode.OFF to R.string.speech_off, SpeechMode.NAME to R.string.speech_name, SpeechMode.VARIED to R.string.speech_varied).forEach { (mode, label) ->
                Choice(t(label), draft.speechMode == mode) { draft = draft.copy(speechMode = mode) }
            }
            Text(t(R.string.speech_help), color = Muted, fontSize = 12.sp)
            FlowButtons {
                OutlinedButton(onClick = vm::previewSpeech) { Text(t(R.string.speech_preview)) }
                OutlinedButton(onClick = vm::refreshSpeech) { Text(t(R.string.refresh_speech)) }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            FlowButtons {
                OutlinedButton(onClick = vm::resetTurn) { Text(t(R.string.reset_turn)) }
                OutlinedButton(onClick = { confirmClear = true }, enabled = !ui.busy) { Text(t(R.string.clear_history)) }
            }
            MonetizationSettings()
        }
        // Save copies the sound fields from the saved settings, because the draft still holds the
        // values from when the panel opened and the pickers may have changed them since. The panel
        // closes only when the length is valid.
        Button(
            onClick = {
                // A bad length is refused by saveSettings with invalid_seconds, and the panel stays open.
                vm.saveSettings(draft.copy(
                    turnSeconds = seconds.toIntOrNull() ?: 0,
                    customSoundPath = ui.settings.customSoundPath,
                    customSoundName = ui.settings.customSoundName,
                    systemSoundUri = ui.settings.systemSoundUri,
                ))
                if (secondsValid) vm.closeSettings()
            },
            Modifier.fillMaxWidth().padding(16.dp, 8.dp).heightIn(min = 48.dp),
        ) { Text(t(R.string.save)) }
    }
    // Clearing history goes through a confirmation first, and the button that opens it is disabled
    // while busy.
    if (confirmClear) ConfirmDialog(R.string.clear_history, R.string.clear_history_body, { confirmClear = false }) { vm.clearHistory() }
}

/**
 * An outlined single-line field. A non-null error shows under the field and marks it as an error.
 * The number flag only switches the keyboard; callers do their own filtering.
 */
@Composable
private fun SettingsField(value: String, label: String, error: String?, number: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = if (error != null) { { Text(error) } } else null,
        isError = error != null,
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

/**
 * The whole row is one toggleable target with the switch role. The Switch gets no handler of its
 * own, so it only shows the state.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The whole row is one selectable target with the radio-button role. The RadioButton gets no
 * handler of its own, so it only shows whether the row is selected.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onSelect).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}
