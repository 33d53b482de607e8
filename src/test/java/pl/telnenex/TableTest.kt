/*
 * Runs the turn clock on the real main screen by tapping the clock ring and advancing
 * Robolectric's main looper in virtual time. It checks the phase, the active player, the shown
 * time and the side effects. The restart test starts a second and a third activity without wiping
 * storage, and checks that the running turn and the score draft are read back. The last test
 * checks the keep-screen-on window flag and that a shown message is cleared.
 */
package pl.telnenex

import android.os.Vibrator
import android.view.WindowManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import pl.telnenex.domain.Phase
import pl.telnenex.domain.turnOrder

/** The turn clock on the main screen, its restart, and the screen's own effects. */
@RunWith(RobolectricTestRunner::class)
class TableTest {
    private fun ui(screen: Screen) = screen.vm.ui.value

    @Test
    fun ringTapsStartPassPauseAndExpireTheTurn() {
        val beeps = mutableListOf<ShadowMediaPlayer>()
        // Every media source reports one second, so the built-in beep can play. Each created
        // player is kept so the last one can be checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> beeps += shadow }
        val screen = Screen()
        val order = turnOrder(ui(screen).players)
        screen.tap(screen.s(R.string.clock_description))
        assertEquals(Phase.RUNNING, ui(screen).phase)
        screen.idle(1_000)
        // One second gone from 45,000 ms leaves 44,000, shown as 00:44.
        assertTrue(screen.shows("00:44"))

        // A second tap passes the turn clockwise with a fresh clock and a buzz.
        screen.tap(screen.s(R.string.clock_description))
        assertEquals(order[1].id, ui(screen).activeId)
        assertEquals(80L, shadowOf(screen.activity.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(screen.shows("00:45"))

        screen.tap(screen.s(R.string.pause))
        assertEquals(Phase.PAUSED, ui(screen).phase)
        val paused = ui(screen).remainingMs
        screen.idle(5_000)
        // A paused clock does not move during five seconds of looper time.
        assertEquals(paused, ui(screen).remainingMs)
        screen.tap(screen.s(R.string.resume))
        assertEquals(Phase.RUNNING, ui(screen).phase)

        // The built-in beep sounds at the five-second warning.
        screen.idle(paused - 4_800)
        assertTrue(beeps.last().isReallyPlaying)
        // Five more seconds run the clock past zero.
        screen.idle(5_000)
        assertEquals(Phase.TIME_EXPIRED, ui(screen).phase)
        assertTrue(screen.shows("00:00"))
        assertTrue(screen.shows(screen.s(R.string.expired_hint)))
        // Tapping after time is up hands the turn on.
        screen.tap(screen.s(R.string.clock_description))
        assertEquals(order[2].id, ui(screen).activeId)
        screen.close()
    }

    @Test
    fun runningTurnAndScoreDraftComeBackAfterARestart() {
        val first = Screen()
        val active = ui(first).activeId
        first.tap(first.s(R.string.clock_description))
        // The five-second warning stores the running turn.
        first.idle(40_100)
        // The first activity is still alive, and the second one reads what the warning stored.
        val second = Screen(fresh = false)
        assertEquals(Phase.PAUSED, ui(second).phase)
        assertEquals(active, ui(second).activeId)
        // The turn comes back paused with its remaining time, between 4,000 and 5,000 ms.
        assertTrue(ui(second).remainingMs in 4_000..5_000)
        val app = RuntimeEnvironment.getApplication() as TelneNexApplication
        // The stored session records which warning was already given: 5.
        assertEquals("5", runBlocking { app.database.dao().session() }!!.warned)
        first.close()

        second.tap(second.s(R.string.scoring_caps))
        second.tap("+10")
        // Waits until the draft holds rack 10 before a third start reads it back.
        second.waitFor { ui(second).draft?.inputs?.first()?.rack == 10 }
        val third = Screen(fresh = false)
        assertEquals(Phase.SCORE_ENTRY, ui(third).phase)
        assertEquals(10, ui(third).draft!!.inputs.first().rack)
        second.close()
        third.close()
    }

    @Test
    fun keepScreenOnFollowsTheSettingAndMessagesShowOnce() {
        val screen = Screen()
        fun keptOn() = screen.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertTrue(keptOn())
        screen.tap(screen.s(R.string.settings))
        screen.tap(screen.s(R.string.keep_screen))
        screen.tap(screen.s(R.string.save))
        assertFalse(keptOn())

        screen.tap(screen.s(R.string.scoring_caps))
        screen.tap(screen.s(R.string.save_round))
        screen.waitFor { screen.shows(screen.s(R.string.choose_winner)) }
        // The choose_winner message was shown and then cleared from the state.
        assertNull(ui(screen).message)
        screen.close()
    }
}
