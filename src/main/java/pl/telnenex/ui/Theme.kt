/*
 * Defines the app's fixed dark palette and player, which maps a ranking place to a medal colour.
 * RummiTheme feeds the palette into a Material 3 dark colour scheme and makes white the default
 * content colour, so text and icons inside content read white on the dark background and panels.
 */
package pl.telnenex.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

internal val Background = Color(0xFF303033)
internal val Orange = Color(0xFFFFA500)
internal val Muted = Color(0xFFC1BDC5)
internal val Panel = Color(0xFF252528)
internal val pale = Color(0xFF414146)
internal val green = Color(0xFF69FF32)
internal val red = Color(0xFFFF5A5A)

/** Gold, silver and bronze for the first three places, grey for the rest. */
internal fun player(place: Int): Color = when (place) {
    // Orange serves both as the first-place colour and as the theme's primary colour.
    1 -> Orange
    2 -> Color(0xFFC0C0C8)
    3 -> Color(0xFFCD7F32)
    else -> Color(0xFF5A5A60)
}

@Composable
fun RummiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Orange,
            onPrimary = Color.Black,
            secondary = Color(0xFFD8CCEA),
            background = Background,
            onBackground = Color.White,
            surface = Panel,
            onSurface = Color.White,
            surfaceVariant = pale,
        ),
    ) {
        CompositionLocalProvider(LocalContentColor provides Color.White, content = content)
    }
}
