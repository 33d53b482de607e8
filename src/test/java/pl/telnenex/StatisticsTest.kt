/*
 * Plays a round, then ends the match, starts another and reopens the ended one in the statistics
 * panel. Finally it clears the history. The second test shares the results two ways: as text
 * through a chooser intent, and as an image page. The app writes that page into the cache
 * directory and hands it out by content URI. Native graphics mode gives the rendered page real
 * pixels.
 */
package pl.telnenex

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.telnenex.domain.Phase

/** Statistics, matches and sharing the results. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatisticsTest {
    @Test
    fun matchesEndStartAnewStayBrowsableAndAreCleared() {
        val screen = Screen()
        // In playRound, seat 2 wins 12, so the statistics show +12.
        screen.playRound()
        screen.tap(screen.s(R.string.next_round))
        screen.tap(screen.s(R.string.statistics_caps))
        assertTrue(screen.shows("+12"))
        screen.tap(screen.s(R.string.end_match_caps))
        screen.tap(screen.s(R.string.confirm))
        screen.waitFor { screen.vm.ui.value.matchEnded }
        assertEquals(Phase.STATISTICS, screen.vm.ui.value.phase)
        screen.tap(screen.s(R.string.start_new_match))
        screen.waitFor { screen.vm.ui.value.matches.size == 2 && !screen.vm.ui.value.busy }
        assertEquals(Phase.READY, screen.vm.ui.value.phase)

        // The ended match can still be chosen in statistics.
        screen.tap(screen.s(R.string.statistics_caps))
        // The new match has no rounds, so +12 is gone until the ended match is picked.
        assertTrue(!screen.shows("+12"))
        // The ended match's entry reads its label, a middle dot and its round count.
        screen.tap("${screen.s(R.string.ended_match)} \u00b7 ${screen.s(R.string.round_count, 1)}")
        assertTrue(screen.shows("+12"))
        screen.tap(screen.s(R.string.close))

        screen.tap(screen.s(R.string.settings))
        screen.tap(screen.s(R.string.clear_history))
        screen.tap(screen.s(R.string.confirm))
        // Clearing leaves one match and no rounds.
        screen.waitFor { screen.vm.ui.value.matches.size == 1 && screen.vm.ui.value.rounds.isEmpty() }
        screen.close()
    }

    @Test
    fun resultsAreSharedAsTextAndAsImages() {
        val screen = Screen()
        screen.playRound()
        screen.tap(screen.s(R.string.share_statistics))
        screen.tap(screen.s(R.string.share_text))
        // The started activity is a chooser, and the share intent rides in its EXTRA_INTENT.
        val text = shadowOf(screen.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.contains(screen.s(R.string.round_winner, 1, screen.s(R.string.player_label, 2))))

        screen.tap(screen.s(R.string.share_statistics))
        screen.tap(screen.s(R.string.share_image))
        // The image is made off the main thread, so the test waits for the chooser.
        screen.waitFor { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val image = shadowOf(screen.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("pl.telnenex.results", uri.authority)
        // Exactly one page is written, and it must decode as a bitmap.
        val page = File(screen.activity.cacheDir, "shared-results").listFiles()!!.single()
        assertNotNull(android.graphics.BitmapFactory.decodeFile(page.path))
        screen.close()
    }
}
