/*
 * One seated player; each instance gets a random UUID id by default.
 */
package pl.telnenex.domain

import java.util.UUID

data class Player(
    val id: String = UUID.randomUUID().toString(),
    val number: Int,
    val color: Long,
    val angle: Float,
    val name: String = "",
)
