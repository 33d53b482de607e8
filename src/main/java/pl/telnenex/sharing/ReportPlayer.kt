/*
 * Holds one player's report row: a colour and preformatted name, points, activity and wins text.
 */
package pl.telnenex.sharing

data class ReportPlayer(
    val color: Int,
    val name: String,
    val points: String,
    val activity: String,
    val wins: String,
)
