/*
 * Drives a timed, turn-based table game: it restores saved settings, session and history, runs a
 * ticking turn clock, adds up each player's time and moves, and handles player editing, score
 * entry, statistics and match changes. All screen state lives in one GameUiState flow that each
 * action copies and replaces. Clock state lives in TurnClock, and publishClock copies it into that
 * flow. Storage writes go through the application's storage queue, and persist snapshots the
 * session plus this match's activity before queuing a checkpoint. Busy actions set busy, which
 * blocks other actions until their queued write finishes or fails.
 */
package pl.telnenex

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.telnenex.data.PlayerActivityEntity
import pl.telnenex.data.SessionEntity
import pl.telnenex.data.StoredGame
import pl.telnenex.domain.Phase
import pl.telnenex.domain.Player
import pl.telnenex.domain.ScoreDraft
import pl.telnenex.domain.ScoreInput
import pl.telnenex.domain.Settings
import pl.telnenex.domain.SpeechController
import pl.telnenex.domain.SpeechDriver
import pl.telnenex.domain.SpeechMode
import pl.telnenex.domain.TurnAnnouncements
import pl.telnenex.domain.TurnClock
import pl.telnenex.domain.TurnSpeechCadence
import pl.telnenex.domain.appLanguage
import pl.telnenex.domain.defaultPlayers
import pl.telnenex.domain.addPlayer
import pl.telnenex.domain.calculateScores
import pl.telnenex.domain.nextPlayer
import pl.telnenex.domain.normalizeAngle
import pl.telnenex.domain.turnOrder
import pl.telnenex.domain.validatePlayers
import pl.telnenex.domain.warningCount
import java.io.File
import java.util.Locale
import java.util.UUID

class GameViewModel @JvmOverloads constructor(
    application: Application,
    speechDriverFactory: () -> SpeechDriver = { SystemSpeechDriver(application) }
) : AndroidViewModel(application) {
    // The application must be a TelneNexApplication, or construction fails with a
    // ClassCastException.
    private val app = application as TelneNexApplication
    private val repository = app.repository
    // elapsedRealtime is monotonic, so changing the wall clock does not shift remaining turn time.
    private val clock = TurnClock(SystemClock::elapsedRealtime)
    // Feedback calls the lambda when sound cannot play, which sets the sound_unavailable message.
    private val feedback = Feedback(application) { message(R.string.sound_unavailable) }
    private val announcements = TurnAnnouncements()
    private val speechCadence = TurnSpeechCadence()
    // The trailing lambda shows speech_unavailable when SpeechController reports a failure.
    private val speech = SpeechController(speechDriverFactory, SystemClock::elapsedRealtime) {
        message(R.string.speech_unavailable)
    }
    private val _ui = MutableStateFlow(GameUiState())
    val ui: StateFlow<GameUiState> = _ui.asStateFlow()
    // With no replay and a one-slot buffer, tryEmit in saveRound never suspends. An id emitted
    // while nothing collects is dropped, and so is one emitted while the slot is still full.
    private val _savedRoundBreaks = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val savedRoundBreaks: SharedFlow<String> = _savedRoundBreaks.asSharedFlow()
    // Holds the one ticking loop. startTicker cancels any earlier loop before it launches a new
    // one.
    private var ticker: Job? = null
    // The screen that was showing when statistics opened. closeStatistics uses it only to tell
    // whether to go back to score entry.
    private var returnFromStats = Phase.PAUSED
    // In these phases the screen follows the clock's phase. Other screens, such as the editor,
    // score entry, statistics and the summary, keep their phase when the clock is published.
    private val normalPhases = setOf(Phase.READY, Phase.RUNNING, Phase.PAUSED, Phase.TIME_EXPIRED)

    init {
        // Loading runs on the storage queue, so it is ordered against every later queued write.
        enqueue {
            try {
                // first() reads the settings once. After that, settings change only through
                // saveSettings.
                val settings = app.settings.settings.first()
                feedback.configure(settings.customSoundPath, settings.systemSoundUri)
                // Speech is only prepared when sound is on and a speech mode is chosen.
                if (settings.sound && settings.speechMode != SpeechMode.OFF) speech.prepare()
                // If the usage counts can't be read, an empty map is used and loading goes on.
                runCatching { app.speechUsage.load() }.getOrDefault(emptyMap())
                    .forEach(announcements::restore)
                val stored = repository.load()
                val session = stored.session
                // An unknown stored phase name falls back to PAUSED.
                val phase = runCatching { Phase.valueOf(session.phase) }.getOrDefault(Phase.PAUSED)
                // Keeps the stored active player if that player still exists, or else takes the
                // first player. With no players, first() throws and the catch below shows
                // read_failed.
                val active = session.playerId.takeIf { id -> stored.players.any { it.id == id } } ?: stored.players.first().id
                // READY starts a fresh turn from the current setting, so 90 seconds gives 90000
                // ms. Other phases resume the saved remaining time.
                val duration = if (phase == Phase.READY) settings.turnSeconds * 1000L else session.remainingMs
                // "5,10" becomes {5, 10}. An empty string splits to [""], which fails toIntOrNull,
                // so it gives an empty set.
                val warned = session.warned.split(",").mapNotNull(String::toIntOrNull).toSet()
                clock.restore(active, duration, phase, warned)
                // Score entry is reopened only when a draft was saved. Otherwise an ended match
                // goes to statistics, and anything else shows the clock's phase.
                val screen = if (session.screen == Phase.SCORE_ENTRY.name && stored.draft != null)
                    Phase.SCORE_ENTRY else stored.matches.firstOrNull { match -> match.id == session.matchId }
                        ?.endedAt?.let { Phase.STATISTICS } ?: clock.phase
                // Setting loaded to true is what unlocks the actions that check loaded.
                _ui.value = GameUiState(
                    loaded = true,
                    players = stored.players,
                    activeId = clock.playerId,
                    remainingMs = clock.remainingMs,
                    phase = screen,
                    clockPhase = clock.phase,
                    settings = settings,
                    settingsOpen = false,
                    matchId = session.matchId,
                    matches = stored.matches,
                    rounds = stored.rounds,
                    scores = stored.scores,
                    activity = stored.activity,
                    draft = stored.draft,
                    statisticsMatchId = session.matchId
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so coroutine cancellation still propagates instead of
                // showing an error.
                if (error is CancellationException) throw error
                _ui.update { it.copy(message = R.string.read_failed) }
            }
        }
    }

    // Storage work runs through the application's shared queue.
    private fun enqueue(block: suspend () -> Unit) {
        app.enqueueStorage { block() }
    }
    // A busy write that fails clears busy and says so, so later actions are not blocked.
    private fun enqueueBusy(block: suspend () -> Unit) = enqueue { try { block() }
        catch (error: Exception) { if (error is CancellationException) throw error
            _ui.update { it.copy(busy = false, message = R.string.save_failed) } } }
    // Warned seconds are sorted and joined, so {10, 5} is stored as "5,10", the form init parses
    // back.
    private fun session() = SessionEntity(
        matchId = _ui.value.matchId,
        playerId = clock.playerId,
        remainingMs = clock.remainingMs,
        phase = clock.phase.name,
        warned = clock.warned.sorted().joinToString(","),
        screen = _ui.value.phase.name
    )
    // Nothing is written before loading finishes, so the defaults in a fresh GameUiState cannot
    // replace the stored session.
    private fun persist() { if (_ui.value.loaded) {
            // The snapshot is taken now, before queuing, so the checkpoint holds the state as of
            // this call. Only records for the current match are saved.
            val session = session(); val activity = _ui.value.activity.filter { item -> item.matchId == session.matchId }
            enqueue { repository.saveCheckpoint(session, activity) }
        }
    }
    // Adds elapsed time and, optionally, one move to the current match's record for the clock's
    // active player.
    private fun track(elapsedMs: Long = 0, move: Boolean = false) {
        // With no time passed and no move, there is nothing to record.
        if (elapsedMs <= 0 && !move) return
        val state = _ui.value
        // If the clock's player is no longer in the list, nothing is recorded.
        val player = state.players.firstOrNull { it.id == clock.playerId } ?: return
        val previous = state.activity.firstOrNull {
            it.matchId == state.matchId && it.playerId == player.id
        } ?: PlayerActivityEntity(
            state.matchId, player.id, player.number, player.color, player.angle, player.name
        )
        // Number, color, angle and name are refreshed from the player, so the record reflects the
        // latest edits. A negative elapsed time adds nothing.
        val updated = previous.copy(
            number = player.number,
            color = player.color,
            angle = player.angle,
            name = player.name,
            elapsedMs = previous.elapsedMs + elapsedMs.coerceAtLeast(0),
            moves = previous.moves + if (move) 1 else 0
        )
        // The old record is removed and the updated one is appended, so it moves to the end of the
        // list.
        _ui.update { current ->
            current.copy(activity = current.activity.filterNot { value ->
                value.matchId == state.matchId && value.playerId == player.id
            } + updated)
        }
    }
    // The drop in remaining time is credited to the player who was active. For example, 30000
    // going to 29960 credits 40 ms. The ticker treats the clock's return value as a warning
    // second.
    private fun tick(emit: Boolean = true): Int? {
        val previous = clock.remainingMs
        return clock.tick(emit).also { track(previous - clock.remainingMs) }
    }
    // The screen phase is replaced by the clock phase only while a normal clock screen is showing.
    private fun publishClock() { _ui.update { it.copy(activeId = clock.playerId,
            remainingMs = clock.remainingMs, clockPhase = clock.phase,
            phase = if (it.phase in normalPhases) clock.phase else it.phase) } }
    // Replaces the four history lists with what storage returned after a write.
    private fun history(stored: StoredGame) { _ui.update { current ->
            current.copy(matches = stored.matches, rounds = stored.rounds,
                scores = stored.scores, activity = stored.activity) } }

    private fun startTicker() {
        // Cancelling first keeps a single loop, even when startTicker is called while a loop is
        // already running.
        ticker?.cancel()
        ticker = viewModelScope.launch {
            var soundCut = false
            // The loop ends on its own once the clock leaves RUNNING, for example when time
            // expires.
            while (clock.phase == Phase.RUNNING) {
                // Kept so a newly warned second can be detected and persisted.
                val before = clock.warned
                val cue = tick()
                // Speech is cut once, when the turn enters its last five seconds.
                if (!soundCut && clock.remainingMs <= 5_000) { speech.stop(); soundCut = true }
                // warningCount turns the cue second and the settings into a beep count. Zero means
                // silent.
                cue?.let { second -> val beeps = warningCount(second, _ui.value.settings)
                        if (beeps > 0) feedback.beep(beeps) }
                // The session is written only when a new warning second is marked or time expires,
                // not on every 40 ms step.
                publishClock(); if (before != clock.warned || clock.phase == Phase.TIME_EXPIRED) persist()
                // The 40 ms delay gives about 25 updates a second. Because delay can be cancelled,
                // ticker.cancel stops the loop here.
                delay(40)
            }
        }
    }

    // A tap has two roles: on score entry it confirms the selected player's rack, and on clock
    // screens it asks the clock to move the turn.
    fun tapCircle() {
        // Taps are ignored before loading, while busy, with settings open, and after the match
        // ends, except on score entry.
        val state = _ui.value; if (!state.loaded || state.busy || state.settingsOpen ||
                state.matchEnded && state.phase != Phase.SCORE_ENTRY) return
        if (state.phase == Phase.SCORE_ENTRY) {
            val draft = state.draft ?: return
            // first throws if the selected id matches no input. The next player is chosen from the
            // draft's own order before the inputs change.
            val chosen = draft.inputs.first { it.player.id == draft.selectedPlayerId }
            val next = nextPlayer(draft.inputs.map { it.player }, draft.selectedPlayerId).id
            val inputs = draft.inputs.map { if (it.player.id == chosen.player.id)
                    // An unentered rack is confirmed as 0.
                    it.copy(rack = it.rack ?: 0, confirmed = true) else it }
            updateDraft(draft.copy(selectedPlayerId = next, inputs = inputs))
            return
        }
        if (state.phase !in normalPhases) return
        // Brings the clock up to the moment of the tap and credits that time. Its cue is ignored
        // here.
        tick(emit = false)
        // Only when clock.tap returns true are a move recorded, feedback given, the clock saved,
        // the ticker restarted and the turn announced.
        if (clock.tap(state.players, state.settings.turnSeconds)) {
            // The move is recorded for the player the clock holds after the tap.
            track(move = true); feedback.stop(); if (state.settings.vibration) feedback.vibrate()
            publishClock(); persist(); startTicker(); announceTurn()
        }
    }
    // Time between the last tick and the pause is credited before the clock stops.
    fun pause() {
        val previous = clock.remainingMs
        clock.pause()
        track(elapsedMs = previous - clock.remainingMs)
        ticker?.cancel(); feedback.stop(); speech.stop(); publishClock(); persist()
    }
    // Resuming is refused on non-clock screens, with settings open, or once the match has ended.
    fun resume() { if (_ui.value.phase !in normalPhases || _ui.value.settingsOpen || _ui.value.matchEnded) return
        clock.resume(); publishClock(); persist(); startTicker()
    }
    fun background() = pause()
    // Pausing first keeps the turn from running while the settings are open.
    fun showSettings() { if (_ui.value.loaded && !_ui.value.busy) { pause(); _ui.update { it.copy(settingsOpen = true) } } }
    fun closeSettings() { speech.stop(); _ui.update { it.copy(settingsOpen = false) } }

    fun saveSettings(settings: Settings) {
        // Turn length must be 1 to 5999 seconds, so 0 or 6000 only shows invalid_seconds.
        if (settings.turnSeconds !in 1..5999) return message(R.string.invalid_seconds)
        val previous = _ui.value.settings
        // The screen uses the new settings at once, and the save is queued.
        _ui.update { it.copy(settings = settings) }; enqueue { app.settings.save(settings) }
        feedback.configure(settings.customSoundPath, settings.systemSoundUri)
        if (!settings.sound) feedback.stop()
        if (settings.sound && settings.speechMode != SpeechMode.OFF) {
            // Speech is retried only when sound was just turned on or the speech mode changed.
            if (!previous.sound || previous.speechMode != settings.speechMode) speech.retry()
        }
        else speech.stop()
        // Only a turn that has not started takes the new length. A running or paused turn keeps
        // its remaining time.
        if (clock.phase == Phase.READY) { clock.reset(clock.playerId, settings.turnSeconds); publishClock(); persist() }
    }
    // busy is cleared in finally, whether the import succeeds or fails.
    fun importSound(uri: Uri) { if (_ui.value.busy) return; _ui.update { it.copy(busy = true) }
        // The copy runs on the IO dispatcher. saveSettings then runs back in viewModelScope.
        viewModelScope.launch { try { val imported = withContext(Dispatchers.IO) { importSoundFile(uri) }
                // Choosing a custom file clears the system sound uri, so only one source is set.
                saveSettings(_ui.value.settings.copy(customSoundPath = imported.first,
                    customSoundName = imported.second, systemSoundUri = "")) }
            catch (error: Exception) { if (error is CancellationException) throw error; message(R.string.custom_sound_failed) }
            finally { _ui.update { it.copy(busy = false) } }
        }
    }
    // Copies the picked audio into app storage under a fresh name, so Feedback sees a new source,
    // and removes earlier copies. Returns the copy's path and the picked file's name.
    private fun importSoundFile(uri: Uri): Pair<String, String> {
        val directory = File(app.filesDir, "sounds").apply { mkdirs() }
        val target = File(directory, "sound-${UUID.randomUUID()}")
        // If openInputStream returns null, !! throws, and importSound turns that into
        // custom_sound_failed.
        app.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
        // Older copies are deleted only after the new copy has been written.
        directory.listFiles()?.filter { it != target }?.forEach { it.delete() }
        return target.path to displayName(uri)
    }
    // The content resolver's display name for the uri, or "" when it gives none.
    private fun displayName(uri: Uri): String = runCatching {
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull().orEmpty()
    // Any speech is stopped, then two beeps play as a sample, but only when sound is on.
    fun previewSound() { speech.stop(); if (_ui.value.settings.sound) feedback.beep(2) }
    fun previewSpeech() { if (_ui.value.settings.sound && _ui.value.settings.speechMode != SpeechMode.OFF) {
            // retry comes before the announcement, so a driver that failed earlier is tried again.
            feedback.stop(); speech.retry(); announceTurn(preview = true)
        }
    }
    fun refreshSpeech() { if (_ui.value.settings.sound && _ui.value.settings.speechMode != SpeechMode.OFF) speech.retry() }
    // Speech is stopped first so the new announcement does not follow an old one.
    private fun announceTurn(preview: Boolean = false) { val state = _ui.value; speech.stop()
        // The current match's latest round by number, or null before any round has been saved.
        val previous = state.rounds.filter { round -> round.matchId == state.matchId }.maxByOrNull { it.number }
        // The cadence key is the match and latest round, and it advances even when the checks
        // below then return. A preview always counts as occasional and does not advance it.
        val occasional = if (preview) true else speechCadence.advance("${state.matchId}:${previous?.id.orEmpty()}",
            state.players.size)
        // Outside a preview, nothing is said with 5 seconds or less left, matching the ticker's
        // speech cut.
        if (!state.settings.sound || state.settings.speechMode == SpeechMode.OFF ||
                !preview && clock.remainingMs <= 5_000) return
        val turn = state.players.firstOrNull { it.id == clock.playerId } ?: return
        // The app-chosen locale wins. Otherwise the first system locale is used.
        val requestedLocale = AppCompatDelegate.getApplicationLocales()[0]
            ?: app.resources.configuration.locales[0]
        // English must be a known app language, or !! throws.
        val language = appLanguage(requestedLocale) ?: appLanguage("en")!!
        // Languages the app does not support are spoken with the English locale.
        val voiceLocale = if (appLanguage(requestedLocale) != null) requestedLocale else Locale.ENGLISH
        // When a language's speech tag equals its own tag, the full requested tag is used, which
        // keeps any region. Otherwise the language's speech tag is used.
        val voiceTag = if (language.speech == language.tag) voiceLocale.toLanguageTag() else language.speech
        // The strings come from a context in the voice locale, so they match the spoken language
        // rather than the screen.
        val localizedContext = Configuration(app.resources.configuration)
            .apply { setLocale(voiceLocale) }
            .let(app::createConfigurationContext)
        val currentTurn = localizedContext.announceTurnLabel(turn)
        val winner = state.players.firstOrNull { it.id == previous?.winnerId }
        // With NAME mode, or when the cadence does not call for it, only the player label is
        // spoken. Otherwise announcements chooses a phrase and is told who won the last round and
        // whether that is the current player.
        val name = if (state.settings.speechMode == SpeechMode.NAME || !occasional) currentTurn else announcements.next(
            language.tag,
            currentTurn,
            localizedContext.resources.getStringArray(R.array.speech_general).toList(),
            winner?.let { localizedContext.announceTurnLabel(it) },
            winner?.id == turn.id,
            localizedContext.resources.getStringArray(R.array.speech_other_winner).toList(),
            localizedContext.resources.getStringArray(R.array.speech_own_win).toList()
        ).also {
            // The usage is saved after each choice so init can restore it on the next start.
            val usage = announcements.export(language.tag)
            enqueue { app.speechUsage.save(language.tag, usage) }
        }
        speech.say(language.spoken(name), voiceTag!!)
    }

    // A blank name falls back to a numbered label such as the speech_player string for player 3.
    private fun Context.announceTurnLabel(player: Player): String =
        player.name.trim().ifBlank {
            getString(R.string.speech_player, player.number)
        }
    // Picking a system sound clears the custom file path. A blank display name is replaced by the
    // generic system_sound label.
    fun selectSystemSound(uri: Uri) { viewModelScope.launch {
            val name = withContext(Dispatchers.IO) { displayName(uri) }
            val settings = _ui.value.settings
            saveSettings(settings.copy(customSoundPath = "",
                customSoundName = name.ifBlank { app.getString(R.string.system_sound) },
                systemSoundUri = uri.toString()))
        }
    }
    // pause runs first so the elapsed time is credited, then the same player gets a full turn.
    fun resetTurn() { pause(); clock.reset(clock.playerId, _ui.value.settings.turnSeconds); publishClock(); closeSettings(); persist() }
    // The editor works on a copy of the players, so cancelling leaves the real list untouched.
    fun openEditor() { if (_ui.value.loaded && !_ui.value.busy && _ui.value.phase in normalPhases) {
            pause(); _ui.update { it.copy(phase = Phase.PLAYER_EDIT, settingsOpen = false,
                editingPlayers = it.players, selectedEditId = it.activeId) } }
    }
    fun selectEditor(id: String) { _ui.update { it.copy(selectedEditId = id) } }
    fun updatePlayer(player: Player) { _ui.update { current -> current.copy(
            editingPlayers = current.editingPlayers.map { if (it.id == player.id) player else it }) } }
    fun setAngle(id: String, angle: Float) {
        // NaN and infinite angles are ignored. Other angles are normalized before they are stored.
        if (!angle.isFinite()) return
        _ui.value.editingPlayers.firstOrNull { it.id == id }?.let { selected -> updatePlayer(selected.copy(angle = normalizeAngle(angle))) }
    }
    // At most six players can be added.
    fun addEditorPlayer() { if (_ui.value.editingPlayers.size >= 6) return
        val players = addPlayer(_ui.value.editingPlayers); _ui.update { it.copy(editingPlayers = players, selectedEditId = players.last().id) } }
    fun removeEditorPlayer() { val current = _ui.value
        // At least two players stay. If the selected id matches nobody, nothing is removed, but
        // the selection moves to the first player.
        if (current.editingPlayers.size <= 2) return
        val players = current.editingPlayers.filterNot { it.id == current.selectedEditId }
        _ui.update { it.copy(editingPlayers = players, selectedEditId = players.first().id) } }
    // Players are spaced evenly in id order, so four players get 0, 90, 180 and 270 degrees.
    fun distributePlayers() { _ui.update { current -> val players = current.editingPlayers.sortedBy { it.id }
            current.copy(editingPlayers = players.mapIndexed { index, player ->
                player.copy(angle = 360f * index / players.size) }) } }
    fun defaultLayout() { val players = _ui.value.editingPlayers.sortedBy { it.id }
        // Existing ids and names are kept by position in id order. Missing slots get the default
        // id and an empty name. The result always has as many players as defaultPlayers.
        val defaults = defaultPlayers().mapIndexed { index, player ->
            player.copy(id = players.getOrNull(index)?.id ?: player.id, name = players.getOrNull(index)?.name.orEmpty()) }
        _ui.update { it.copy(editingPlayers = defaults, selectedEditId = defaults.first().id) } }
    // Edits are dropped, and the screen goes back to the clock's phase.
    fun cancelEditor() { _ui.update { it.copy(phase = clock.phase, editingPlayers = emptyList()) }; persist() }
    fun saveEditor() { val players = _ui.value.editingPlayers
        // validatePlayers signals an invalid layout by throwing IllegalArgumentException.
        try { validatePlayers(players) } catch (error: IllegalArgumentException) { return message(R.string.invalid_players) }
        // If the active player was removed, the turn restarts with the first player in turn order.
        if (players.none { it.id == clock.playerId }) clock.reset(turnOrder(players).first().id, _ui.value.settings.turnSeconds)
        _ui.update { it.copy(players = players, editingPlayers = emptyList(), phase = clock.phase) }
        // The session is snapshot after publishClock, so players and session are saved together
        // and match.
        publishClock(); val session = session(); enqueue { repository.savePlayers(players, session) } }
    // A saved draft is resumed. Otherwise a new draft starts with no racks entered and the first
    // player in turn order selected.
    fun openScoring() { if (!_ui.value.loaded || _ui.value.busy || _ui.value.matchEnded) return; pause()
        val current = _ui.value
        val draft = current.draft ?: ScoreDraft(matchId = current.matchId,
            selectedPlayerId = turnOrder(current.players).first().id, winnerId = null,
            inputs = turnOrder(current.players).map { ScoreInput(it, null, false) })
        // The phase changes before persist, so a restart reopens score entry, since init checks
        // for the saved draft.
        _ui.update { it.copy(phase = Phase.SCORE_ENTRY, settingsOpen = false) }; updateDraft(draft); persist()
    }
    // Draft changes are ignored while busy. Every other change is saved.
    private fun updateDraft(draft: ScoreDraft) { if (_ui.value.busy) return
        _ui.update { it.copy(draft = draft) }; enqueue { repository.saveDraft(draft) }
    }
    fun selectScoring(id: String) { _ui.value.draft?.let { updateDraft(it.copy(selectedPlayerId = id)) } }
    // Racks outside 0 to 999999 are ignored.
    fun enterRack(value: Int) { if (value !in 0..999_999) return
        val draft = _ui.value.draft ?: return
        updateDraft(draft.copy(inputs = draft.inputs.map {
            if (it.player.id == draft.selectedPlayerId) it.copy(rack = value, confirmed = true) else it
        }))
    }
    fun adjustRack(delta: Int) { val draft = _ui.value.draft ?: return
        // The winner's rack can't be adjusted. An empty rack counts as 0, so +5 gives 5, and a
        // rack of 3 with -10 is clamped to 0.
        if (draft.selectedPlayerId == draft.winnerId) return; val current = draft.inputs
            .first { it.player.id == draft.selectedPlayerId }.rack ?: 0
        enterRack((current + delta).coerceIn(0, 999_999))
    }
    fun selectWinner() { _ui.value.draft?.let { updateDraft(it.copy(winnerId = it.selectedPlayerId)) } }
    fun closeScoring() { _ui.update { it.copy(phase = if (it.matchEnded) Phase.STATISTICS else clock.phase) }; persist() }
    fun saveRound() {
        // The winner and the scores are checked before busy is set, so a rejected round leaves
        // nothing blocked.
        if (_ui.value.busy) return
        val draft = _ui.value.draft ?: return
        if (draft.winnerId == null) return message(R.string.choose_winner)
        try { calculateScores(draft) } catch (error: IllegalArgumentException) {
            return message(R.string.complete_scores)
        }
        _ui.update { it.copy(busy = true) }
        // saveRound returns the stored game together with the saved round's id.
        enqueueBusy { val stored = repository.saveRound(draft); history(stored.first)
            _ui.update { it.copy(phase = Phase.ROUND_SUMMARY, draft = null, summaryRoundId = stored.second, busy = false) }
            // Only a new round signals a break. Editing an old round does not.
            if (draft.editingRoundId == null) _savedRoundBreaks.tryEmit(stored.second)
            // The session is saved after the screen changes, so the summary phase is recorded.
            repository.saveSession(session()) }
    }
    fun showStatistics() { if (!_ui.value.loaded || _ui.value.busy) return; pause()
        // The current screen is remembered for closeStatistics.
        returnFromStats = _ui.value.phase; _ui.update { it.copy(phase = Phase.STATISTICS, settingsOpen = false,
            statisticsMatchId = it.matchId) } }
    fun statisticsMatch(id: String) { _ui.update { it.copy(statisticsMatchId = id) } }
    // An ended match stays on statistics.
    fun closeStatistics() { if (_ui.value.matchEnded) return
        // Score entry is restored only if statistics were opened from it and the draft still
        // exists.
        _ui.update { it.copy(phase = if (returnFromStats == Phase.SCORE_ENTRY && it.draft != null)
            Phase.SCORE_ENTRY else clock.phase) } }
    fun editRound(roundId: String) { if (_ui.value.busy) return
        val state = _ui.value; val round = state.rounds.firstOrNull { it.id == roundId } ?: return
        // Inputs follow player id order. A round with no scores throws on first.
        val inputs = state.scores.filter { it.roundId == roundId }.sortedBy { it.playerId }.map {
            ScoreInput(it.player(), it.rack, true) }
        // Setting editingRoundId marks the draft as an edit, so saving it will not emit a round
        // break.
        val draft = ScoreDraft(editingRoundId = round.id, matchId = round.matchId,
            selectedPlayerId = inputs.first().player.id, winnerId = round.winnerId, inputs = inputs)
        pause(); _ui.update { it.copy(phase = Phase.SCORE_ENTRY) }; updateDraft(draft); persist()
    }
    // Blocked once the match has ended.
    fun nextRound() { if (_ui.value.matchEnded) return; val state = _ui.value
        val previous = state.rounds.filter { it.matchId == state.matchId }.maxByOrNull { it.number }
        // When winnerStarts is on and last round's winner is still playing, that winner starts.
        // Otherwise the first player in turn order starts.
        val starting = if (state.settings.winnerStarts) state.players.firstOrNull { it.id == previous?.winnerId } else null
        val first = starting?.id ?: turnOrder(state.players).first().id
        clock.reset(first, state.settings.turnSeconds); _ui.update { it.copy(phase = Phase.READY, summaryRoundId = null) }
        publishClock(); persist()
    }
    fun returnToGame() { _ui.update { it.copy(phase = if (it.matchEnded) Phase.STATISTICS else clock.phase) }; persist() }
    // Pausing before ending credits the final turn time.
    fun endMatch() { if (_ui.value.busy) return; pause(); val matchId = _ui.value.matchId
        _ui.update { it.copy(busy = true) }; enqueueBusy {
            val stored = repository.endMatch(matchId)
            history(stored); _ui.update { it.copy(phase = Phase.STATISTICS, statisticsMatchId = matchId, busy = false) }
            // The session is saved after the screen switches to statistics.
            repository.saveSession(session()); }
    }
    fun newMatch() = startFreshMatch(clearHistory = false)
    fun clearHistory() = startFreshMatch(clearHistory = true)
    // The new session is built first with a random match id, then handed to the repository to
    // store.
    private fun startFreshMatch(clearHistory: Boolean) { if (_ui.value.busy || !_ui.value.loaded) return; pause()
        val state = _ui.value
        val matchId = UUID.randomUUID().toString(); val first = turnOrder(state.players).first().id
        val session = SessionEntity(matchId = matchId, playerId = first,
            remainingMs = state.settings.turnSeconds * 1000L, phase = Phase.READY.name)
        _ui.update { it.copy(busy = true) }; enqueueBusy {
            val stored = if (clearHistory) repository.clearHistory(session) else repository.newMatch(session)
            // The clock resets only after the write succeeds. On failure enqueueBusy clears busy
            // and the clock stays paused.
            history(stored); clock.reset(first, state.settings.turnSeconds)
            _ui.update { it.copy(phase = Phase.READY, settingsOpen = false, matchId = matchId, draft = null,
                summaryRoundId = null, statisticsMatchId = matchId, busy = false) }; publishClock() }
    }
    fun message(message: Int) { _ui.update { it.copy(message = message) } }
    fun clearMessage() { _ui.update { it.copy(message = null) } }
    // The ticker is cancelled and the sound and speech resources are released before the ViewModel
    // goes away.
    override fun onCleared() { ticker?.cancel(); feedback.release(); speech.close(); super.onCleared() }
}
