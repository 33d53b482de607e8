/*
 * One player's draft entry; rack defaults to null and confirmed to false.
 */
package pl.telnenex.domain

data class ScoreInput(val player: Player, val rack: Int? = null, val confirmed: Boolean = false)
