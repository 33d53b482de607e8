/*
 * Counts a turn down against a deadline from the injected now(), through READY, RUNNING, PAUSED
 * and TIME_EXPIRED. tap starts or hands over the turn, tick re-derives remaining time and reports
 * each warning second once, and resume rebuilds the deadline.
 */
package pl.telnenex.domain

class TurnClock(private val now: () -> Long) {
    private var deadline = 0L
    var phase = Phase.READY; private set
    var remainingMs = 60_000L; private set
    var playerId = ""; private set
    var warned = setOf<Int>(); private set
    private val warnings = setOf(5, 3, 2, 1, 0)

    fun restore(player: String, remaining: Long, phase: Phase, warned: Set<Int>) {
        // A restored RUNNING turn becomes PAUSED because no deadline is saved; resume rebuilds it.
        playerId = player; remainingMs = remaining.coerceAtLeast(0); this.phase = if (phase == Phase.RUNNING) Phase.PAUSED else phase; this.warned = warned
    }
    fun reset(player: String, seconds: Int) {
        playerId = player; remainingMs = seconds * 1_000L; phase = Phase.READY; warned = emptySet()
    }
    /** Returns true when a real turn change/start occurred. */
    fun tap(players: List<Player>, seconds: Int): Boolean {
        when (phase) {
            Phase.READY -> start()
            Phase.RUNNING, Phase.TIME_EXPIRED -> { reset(nextPlayer(players, playerId).id, seconds); start() }
            else -> return false
        }
        return true
    }
    private fun start() { deadline = now() + remainingMs; phase = if (remainingMs > 0) Phase.RUNNING else Phase.TIME_EXPIRED }
    fun tick(emit: Boolean = true): Int? {
        if (phase != Phase.RUNNING) return null
        remainingMs = (deadline - now()).coerceAtLeast(0)
        // Rounds up: 2,001 ms shows as 3 seconds.
        val seconds = ((remainingMs + 999) / 1_000).toInt()
        val beep = seconds.takeIf { emit && it in warnings && it !in warned }
        // Marks every threshold at or above the current second, so skipped thresholds never beep
        // later.
        warned = warned + warnings.filter { it >= seconds }
        if (remainingMs == 0L) phase = Phase.TIME_EXPIRED
        return beep
    }
    fun pause() {
        // Ticks first to freeze the latest remaining time.
        if (phase == Phase.RUNNING) { tick(emit = false); if (phase == Phase.RUNNING) phase = Phase.PAUSED }
    }
    fun resume() { if (phase == Phase.PAUSED) start() }
}
