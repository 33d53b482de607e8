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

@Composable
fun RummiTheme(content: @Composable () -> Unit) {
    // The dark scheme is always used, whatever the system setting.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Orange,
            onPrimary = Color.Black,
            secondary = Color(0xFFD8CCEA),
            background = Background,
            onBackground = Color.White,
            surface = Panel,
            onSurface = Color.White,
            surfaceVariant = Color(0xFF414146),
        ),
    ) {
        // Text without an explicit color defaults to white, readable on the dark background and
        // panel colors.
        CompositionLocalProvider(LocalContentColor provides Color.White, content = content)
    }
}
