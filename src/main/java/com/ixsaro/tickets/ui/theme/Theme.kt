/*
 * Chooses a Material 3 color scheme from the system dark-mode setting and supplies it to
 * everything composed inside the theme.
 */
package com.ixsaro.tickets.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Light = lightColorScheme(
    primary = Color(0xFF1565C0), onPrimary = Color.White,
    primaryContainer = Color(0xFFE3EEFB), onPrimaryContainer = Color(0xFF0D3C7A),
    secondary = Color(0xFF00897B), onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFF1D6),
    background = Color(0xFFF5F8FC),
    surface = Color(0xFFFFFFFF), surfaceVariant = Color(0xFFEAF0F7),
)

/**
 * Only a few roles are set here, so background, surface and the other unset roles take the
 * darkColorScheme defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF90CAF9), onPrimary = Color(0xFF0D3C7A),
    primaryContainer = Color(0xFF1E4F8F),
    secondary = Color(0xFF80CBC4),
    secondaryContainer = Color(0xFF5D4A1F),
)

@Composable
fun BcsTheme(content: @Composable () -> Unit) {
    // The check runs during composition, so the theme follows the system setting rather than any
    // in-app choice.
    val colors = if (isSystemInDarkTheme()) Dark else Light
    MaterialTheme(colorScheme = colors, content = content)
}
