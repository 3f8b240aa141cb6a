package dev.zalroza.cyvinor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Material 3 theme of the app. Secondary is the focus (work) green and primary the break red, the
 * same hues as the tray icon; the light scheme uses darker shades so they stay readable as text
 * on a light surface.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = Color(0xFFE55555),
            onPrimary = Color(0xFF2D0001),
            primaryContainer = Color(0xFF93000A),
            onPrimaryContainer = Color(0xFFFFDAD6),
            secondary = Color(0xFF4BD580),
            onSecondary = Color(0xFF00391C),
            secondaryContainer = Color(0xFF005229),
            onSecondaryContainer = Color(0xFFC4F2D4),
        )
    } else {
        lightColorScheme(
            primary = Color(0xFFC62828),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFFFDAD6),
            onPrimaryContainer = Color(0xFF410002),
            secondary = Color(0xFF1B7F45),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFC4F2D4),
            onSecondaryContainer = Color(0xFF00210E),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
