/*
 * Checks SpeechController against a fake engine that records spoken lines as "tag:text", keeps
 * each error callback and counts stops and closes. The factory appends every engine it builds to
 * drivers, so drivers.size counts engine creations, and the tests make an engine ready by calling
 * its saved onReady themselves.
 */
package pl.telnenex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeechControllerTest {
    private class FakeDriver : SpeechDriver {
        var onReady: ((Boolean) -> Unit)? = null
        val spoken = mutableListOf<String>()
        val errors = mutableListOf<() -> Unit>()
        var stops = 0
        var closed = false
        override fun initialize(onReady: (Boolean) -> Unit) { this.onReady = onReady }
        override fun speak(text: String, languageTag: String, onError: () -> Unit) { spoken += "$languageTag:$text"; errors += onError }
        override fun stop() { stops++ }
        override fun close() { closed = true }
    }

    private var time = 0L
    private var unavailable = 0
    private val drivers = mutableListOf<FakeDriver>()
    private val speech = SpeechController({ FakeDriver().also { drivers += it } }, { time }, { unavailable++ })

    @Test
    fun requestWaitsForTheEngineAndOnlyTheLatestPlays() {
        speech.say("Ann", "en")
        speech.say("Bob", "pl")
        assertEquals(1, drivers.size)
        assertEquals(emptyList<String>(), drivers[0].spoken)
        // Bob replaced Ann while waiting, so only Bob is spoken.
        drivers[0].onReady!!(true)
        assertEquals(listOf("pl:Bob"), drivers[0].spoken)
        val stopsBefore = drivers[0].stops
        speech.say("Cid", "en")
        assertEquals(listOf("pl:Bob", "en:Cid"), drivers[0].spoken)
        // Speaking over a ready engine first stops the current line, once.
        assertEquals(stopsBefore + 1, drivers[0].stops)
    }

    @Test
    fun requestOlderThan2500MsIsDropped() {
        time = 1_000; speech.say("Ann", "en")
        // Asked at 1,000 and ready at 3,500, the request is exactly 2,500 ms old and still plays.
        time = 3_500; drivers[0].onReady!!(true)
        assertEquals(listOf("en:Ann"), drivers[0].spoken)

        // A fresh controller is needed because the first engine is already ready; 2,501 ms is too
        // old.
        val late = SpeechController({ FakeDriver().also { drivers += it } }, { time }, { unavailable++ })
        time = 1_000; late.say("Bob", "en")
        time = 3_501; drivers[1].onReady!!(true)
        assertEquals(emptyList<String>(), drivers[1].spoken)
    }

    @Test
    fun failedEngineReportsUnavailableOnceUntilRetry() {
        speech.prepare()
        drivers[0].onReady!!(false)
        // A failed start alone is not reported; the first request after it is, the second is not.
        assertEquals(0, unavailable)
        speech.say("Ann", "en")
        speech.say("Bob", "en")
        assertEquals(1, unavailable)
        assertEquals(1, drivers.size)

        speech.retry()
        assertTrue(drivers[0].closed)
        assertEquals(2, drivers.size)
        speech.say("Cid", "en")
        // The closed engine's late success is ignored, and the new engine's failure reports again
        // with Cid waiting.
        drivers[0].onReady!!(true)
        drivers[1].onReady!!(false)
        assertEquals(2, unavailable)
        assertEquals(emptyList<String>(), drivers[0].spoken + drivers[1].spoken)

        speech.retry()
        drivers[2].onReady!!(true)
        speech.say("Dan", "en")
        assertEquals(listOf("en:Dan"), drivers[2].spoken)
        drivers[2].errors.last()()
        // The same error callback fires twice but counts once.
        drivers[2].errors.last()()
        assertEquals(3, unavailable)
    }

    @Test
    fun stopVoidsPendingAndLateErrorsAndCloseSilencesAll() {
        speech.say("Ann", "en")
        speech.stop()
        drivers[0].onReady!!(true)
        assertEquals(emptyList<String>(), drivers[0].spoken)
        speech.say("Bob", "en")
        speech.stop()
        // A late error for Bob after stop is not reported.
        drivers[0].errors.last()()
        assertEquals(0, unavailable)

        speech.close()
        assertTrue(drivers[0].closed)
        speech.say("Cid", "en")
        speech.prepare()
        assertEquals(1, drivers.size)
        assertEquals(listOf("en:Bob"), drivers[0].spoken)
        assertEquals(0, unavailable)
    }
}
