package pl.telnenex.monetization

/** UI state for ads at the active table. */
data class AdsUiState(
    val audience: TableAudience,
    /** Whether the privacy-options entry point must be offered. */
    val privacyOptionsRequired: Boolean = false,
    /** A full-screen ad is on screen. */
    val presenting: Boolean = false,
)
