/*
 * Plays two rounds through the view model at a chosen table audience. It then reads the ad
 * counters the app keeps in the monetization SharedPreferences. After the first round lastAdAt
 * must still be 0. After the second, adult tables have an ad recorded and roundsSinceAd reset,
 * while mixed tables have none.
 */
package pl.telnenex

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The table audience, round-break ads through the stand-ins, and the remove-ads shop. */
@RunWith(RobolectricTestRunner::class)
class MonetizationTest {
    /**
     * A getter, so each read fetches the preferences of the running test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("monetization", Context.MODE_PRIVATE)

    private fun twoRoundsAt(audience: Int): Screen {
        // Installed long ago, so only the two-round gate is left.
        prefs.edit().putLong("installedAt", 1L).commit()
        val screen = Screen()
        screen.tap(screen.s(audience))
        screen.idle(500)
        screen.playRound()
        assertEquals(0L, prefs.getLong("lastAdAt", 0L))
        screen.tap(screen.s(R.string.next_round))
        screen.playRound()
        screen.idle(500)
        return screen
    }

    @Test
    fun adultTablesGetAnAdAfterTwoRoundsAndTheShopIsUnavailable() {
        val screen = twoRoundsAt(R.string.audience_adults)
        assertTrue(prefs.getLong("lastAdAt", 0L) > 0L)
        // The -1 default tells a missing key apart from a counter that was reset to 0.
        assertEquals(0, prefs.getInt("roundsSinceAd", -1))

        screen.tap(screen.s(R.string.close))
        screen.tap(screen.s(R.string.settings))
        assertTrue(screen.shows(screen.s(R.string.ads_round_breaks)))
        screen.tap(screen.s(R.string.restore_purchase))
        assertTrue(screen.shows(screen.s(R.string.shop_unavailable)))
        assertTrue(!(screen.activity.application as TelneNexApplication).billing.state.value.owned)
        screen.close()
    }

    @Test
    fun familyTablesGetNoAds() {
        val screen = twoRoundsAt(R.string.audience_mixed)
        assertEquals(0L, prefs.getLong("lastAdAt", 0L))
        screen.close()
    }
}
