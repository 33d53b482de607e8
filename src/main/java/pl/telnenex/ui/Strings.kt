package pl.telnenex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/** Returns a string source bound to the current context. */
@Composable
internal fun strings(): UiStrings {
    // Reading the configuration makes callers recompose when it changes.
    LocalConfiguration.current
    // A new UiStrings per call picks up the current context after configuration changes.
    val context = LocalContext.current
    return UiStrings(context)
}
