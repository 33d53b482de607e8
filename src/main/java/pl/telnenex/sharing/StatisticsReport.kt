/*
 * Carries a finished report's title, date, player rows and its full plain-text body.
 */
package pl.telnenex.sharing

data class StatisticsReport(
    val title: String,
    val date: String,
    val players: List<ReportPlayer>,
    val text: String,
)
