/*
 * Drives the player editor, one round of scoring and voice scoring by tapping texts on the real
 * main screen. After each step it checks the view model's state and the stored rows. The scores
 * follow one rule throughout: each loser loses their rack, and the winner gains the sum of those
 * racks. The voice test uses Robolectric's speech recognizer shadow and fires results and errors
 * on the latest recognizer by hand.
 */
package pl.telnenex

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import pl.telnenex.domain.Phase
import pl.telnenex.domain.turnOrder

/** The player editor, round scoring and voice scoring, as the main screen drives them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ScoringTest {
    private val app get() = RuntimeEnvironment.getApplication() as TelneNexApplication

    @Test
    fun editorRenamesRemovesAndRejectsDuplicateNumbers() {
        val screen = Screen()
        screen.tap(screen.s(R.string.edit_players))
        assertEquals(Phase.PLAYER_EDIT, screen.vm.ui.value.phase)
        // The editor opens with player 1 selected, so the typed name lands on player 1, as the
        // check after saving shows.
        screen.type(screen.s(R.string.player_name), "Ann")
        screen.tap(screen.s(R.string.player_label, 4))
        screen.tap(screen.s(R.string.remove))
        // Three seats are spread evenly: 360 / 3 = 120, which gives angles 0, 120 and 240.
        screen.tap(screen.s(R.string.distribute))
        assertEquals(setOf(0f, 120f, 240f), screen.vm.ui.value.editingPlayers.map { it.angle }.toSet())
        screen.tap(screen.s(R.string.save))
        val players = screen.vm.ui.value.players
        assertEquals(listOf(1, 2, 3), players.map { it.number }.sorted())
        assertEquals("Ann", players.single { it.number == 1 }.name)
        // The removed player stays in storage as an archived row. That write finishes off the main
        // thread, hence the wait.
        screen.waitFor { runBlocking { app.database.dao().players() }.count { it.archived } == 1 }

        // A duplicate number is refused and the editor stays open; cancel keeps the saved players.
        screen.tap(screen.s(R.string.edit_players))
        screen.tap(screen.s(R.string.add_player))
        assertEquals(4, screen.vm.ui.value.editingPlayers.size)
        screen.tap(screen.s(R.string.player_label, 1))
        // Player 1 now carries number 2, which player 2 already has.
        screen.type(screen.s(R.string.player_number), "2")
        screen.tap(screen.s(R.string.save))
        screen.waitFor { screen.shows(screen.s(R.string.invalid_players)) }
        assertEquals(Phase.PLAYER_EDIT, screen.vm.ui.value.phase)
        screen.tap(screen.s(R.string.cancel_edit))
        assertEquals(players, screen.vm.ui.value.players)
        screen.close()
    }

    @Test
    fun roundIsScoredCheckedSavedAndEdited() {
        val screen = Screen()
        val order = turnOrder(screen.vm.ui.value.players)
        val next = screen.s(R.string.next_score)
        // Scoring starts on the first player in turn order, order[0], who gets rack 12 typed in.
        // Next then moves on to order[1], who gets +10.
        screen.tap(screen.s(R.string.scoring_caps))
        screen.tap(screen.s(R.string.type_number))
        screen.type(screen.s(R.string.rack_label), "12")
        screen.tap(screen.s(R.string.direct_save_rack))
        screen.tap(next)
        screen.tap("+10")
        screen.tap(screen.s(R.string.save_round))
        // Saving without a winner is refused with the choose_winner message.
        screen.waitFor { screen.shows(screen.s(R.string.choose_winner)) }
        screen.tap(next)
        // Next has moved on to order[2], who is marked as winner. The second save is still refused
        // until order[3] has a complete score.
        screen.tap(screen.s(R.string.choose_winner_button))
        screen.tap(screen.s(R.string.save_round))
        screen.waitFor { screen.shows(screen.s(R.string.complete_scores)) }
        screen.tap(next)
        screen.tap(next)
        screen.tap(screen.s(R.string.save_round))
        screen.waitFor { screen.vm.ui.value.phase == Phase.ROUND_SUMMARY }
        assertTrue(screen.shows(screen.s(R.string.round_number, 1).uppercase()))
        val points = screen.vm.ui.value.scores.associate { it.playerId to it.points }
        // Losers lose their racks, and the winner gains their sum: 12 + 10 + 0 = 22.
        assertEquals(listOf(-12L, -10L, 22L, 0L), order.map { points[it.id] })

        // The winner starts the next round.
        screen.tap(screen.s(R.string.next_round))
        assertEquals(Phase.READY, screen.vm.ui.value.phase)
        assertEquals(order[2].id, screen.vm.ui.value.activeId)

        screen.tap(screen.s(R.string.statistics_caps))
        screen.tap(screen.s(R.string.edit_round))
        assertEquals(Phase.SCORE_ENTRY, screen.vm.ui.value.phase)
        // Player 1 is order[0]. Adding 1 to the rack of 12 gives -13 and lifts the winner to 13 +
        // 10 + 0 = 23.
        screen.tap(screen.s(R.string.player_label, 1))
        screen.tap("+1")
        screen.tap(screen.s(R.string.save_round))
        screen.waitFor { screen.vm.ui.value.phase == Phase.ROUND_SUMMARY }
        val edited = screen.vm.ui.value.scores.associate { it.playerId to it.points }
        assertEquals(listOf(-13L, -10L, 23L, 0L), order.map { edited[it.id] })
        // Editing replaces the saved round rather than adding a second one.
        assertEquals(1, screen.vm.ui.value.rounds.size)
        screen.close()
    }

    @Test
    fun spokenTilesAreSummedIntoTheRack() {
        // On-device recognition and the RECORD_AUDIO permission are both set up on the shadows
        // before the screen starts.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = Screen()
        // Reads the newest recognizer on each call, since each listen creates a new one; the wait
        // further down relies on this.
        fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        screen.tap(screen.s(R.string.scoring_caps))
        screen.tap(screen.s(R.string.voice_listen))
        screen.waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        screen.idle(300)
        recognizer().triggerOnResults(Bundle().apply {
            // The total shown, 5 + 30 + 12 = 47, is summed from the first hypothesis.
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("five joker 12", "hive poker"))
        })
        screen.idle(300)
        assertTrue(screen.texts().toString(), screen.shows("5 + 30 + 12 = 47"))
        screen.tap(screen.s(R.string.voice_stop))
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // The apply button names the total and the tile count: 47 from 3 tiles.
        screen.tap(screen.s(R.string.voice_apply_many, 47, 3))
        assertEquals(47, screen.vm.ui.value.draft!!.inputs.first().rack)

        // A recognizer error is told in words.
        val used = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        screen.tap(screen.s(R.string.voice_listen))
        // Waits on identity, so the error below goes to the new recognizer and not the one already
        // used.
        screen.waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== used }
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        screen.waitFor { screen.shows(screen.s(R.string.voice_network)) }
        screen.close()
    }
}
