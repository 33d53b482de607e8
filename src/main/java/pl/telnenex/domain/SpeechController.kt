/*
 * Wraps a lazily created SpeechDriver so text is spoken only after its asynchronous initialization
 * succeeds. say keeps one pending request and cancels earlier ones by bumping a generation
 * counter. The init callback plays that request if it is still current and under 2.5 seconds old.
 * Failures reach onUnavailable at most once until retry rebuilds the driver, and close stops
 * further speech.
 */
package pl.telnenex.domain

class SpeechController(
    private val factory: () -> SpeechDriver,
    private val now: () -> Long,
    private val onUnavailable: () -> Unit,
) {
    private var driver: SpeechDriver? = null
    private var closed = false
    private var ready = false
    private var failed = false
    private var reported = false
    /**
     * Incremented by each stop; a request or speak callback carrying a different generation is
     * stale and ignored.
     */
    private var generation = 0L
    private var pending: Request? = null

    fun prepare() {
        if (closed || driver != null || failed) return
        val next = factory()
        driver = next
        // The callback is ignored after close or once retry has replaced this driver.
        next.initialize { success ->
            if (closed || driver !== next) return@initialize
            ready = success
            if (!success) {
                failed = true
                if (pending != null) unavailable()
                pending = null
            } else {
                pending?.let(::play)
            }
        }
    }

    fun say(text: String, language: String) {
        if (closed) return
        stop()
        if (failed) return unavailable()
        pending = Request(text, language, now(), generation)
        prepare()
        // If the driver is not ready yet, the request waits in pending for the initialization
        // callback.
        if (ready) pending?.let(::play)
    }

    private fun play(request: Request) {
        pending = null
        // Skip requests that were superseded or waited too long for the engine.
        if (request.generation != generation || now() - request.created > 2500L) return
        driver?.speak(request.text, request.language) {
            if (!closed && request.generation == generation) unavailable()
        }
    }

    private fun unavailable() {
        if (reported) return
        reported = true
        onUnavailable()
    }

    fun stop() {
        generation++
        pending = null
        driver?.stop()
    }

    fun retry() {
        stop()
        driver?.close()
        driver = null
        ready = false
        failed = false
        reported = false
        prepare()
    }

    fun close() {
        stop()
        closed = true
        driver?.close()
        driver = null
    }

    private data class Request(val text: String, val language: String, val created: Long, val generation: Long)
}
