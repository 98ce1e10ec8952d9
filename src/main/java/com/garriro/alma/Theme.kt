/*
 * Supplies the app's own palette and a Material color scheme, both chosen from the system
 * dark-mode setting. AlmaTheme picks one of the two AlmaColors sets, builds a Material scheme
 * whose background and surface reuse that set's page color, and provides the palette through
 * LocalAlma around MaterialTheme. Composables read the palette via alma, while accentColor
 * separately lightens accents in dark mode.
 */
package com.garriro.alma

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// Light / dark palettes; follows the system theme, no manual toggle.
private val LightColors = AlmaColors(
    page = Color(0xFFFFFFFF),
    face = Color.White,
    cardBlue = Color(0xFFE3F2FD),
    cardCream = Color(0xFFFFF3E0),
    cardGreen = Color(0xFFF1F8E9),
    cardBlueSel = Color(0xFFBBDEFB),
    onBlue = Color(0xFF0D47A1),
    warm = Color(0xFF4E342E),
    muted = Color(0xFF555555),
    avatar = Color(0xFF90CAF9),
    ink = Color(0xFF10151B),
)

private val DarkColors = AlmaColors(
    page = Color(0xFF0F1216),
    face = Color(0xFF1E232B),
    cardBlue = Color(0xFF15293F),
    cardCream = Color(0xFF2C2213),
    cardGreen = Color(0xFF17250F),
    cardBlueSel = Color(0xFF20456E),
    onBlue = Color(0xFF9EC9FF),
    warm = Color(0xFFEBC9B7),
    muted = Color(0xFFB6BAC2),
    avatar = Color(0xFF39597F),
    ink = Color(0xFFF3F5F8),
)

/**
 * Defaults to the light palette for any composable that reads alma outside AlmaTheme; being
 * static, a change recomposes the whole provided subtree rather than tracking individual reads.
 */
val LocalAlma = staticCompositionLocalOf { LightColors }
val alma: AlmaColors @Composable get() = LocalAlma.current

/** Accent emphasis lifts in dark mode — lightened toward white by mixing — so
 *  the accent doesn't read muddy on the dark page. Light mode returns the base
 *  untouched. */
@Composable
fun accentColor(base: Color): Color =
    if (isSystemInDarkTheme()) lerp(base, Color.White, 0.34f) else base

@Composable
fun AlmaTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val a = if (dark) DarkColors else LightColors
    // Only background and surface are overridden; every other Material role keeps the library
    // default for the chosen mode.
    val material = if (dark) {
        darkColorScheme(background = a.page, surface = a.page)
    } else {
        lightColorScheme(background = a.page, surface = a.page)
    }
    CompositionLocalProvider(LocalAlma provides a) {
        MaterialTheme(colorScheme = material, content = content)
    }
}
