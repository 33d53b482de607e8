/*
 * Stores a match's session state: player, remaining milliseconds and phase, with id defaulting to
 * 1.
 */
package pl.telnenex.data

data class SessionEntity(
    val id: Int = 1,
    val matchId: String,
    val playerId: String,
    val remainingMs: Long,
    val phase: String,
    val warned: String = "",
    val screen: String = "",
)
