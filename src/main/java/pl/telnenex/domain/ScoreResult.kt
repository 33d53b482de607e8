/*
 * Scored outcome for one player, with a non-null rack and Long points.
 */
package pl.telnenex.domain

data class ScoreResult(val player: Player, val rack: Int, val points: Long)
