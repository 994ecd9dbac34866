/*
 * Supplies the search bar's colors: TestTheme chooses a dark or light set, publishes an
 * ExtraColors through LocalExtraColors, then wraps the content in MaterialTheme with a matching
 * scheme. Composables read that set through extraColor, so they must be called inside TestTheme.
 */
package com.obnorio.searchbar

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The colors the search bar paints with beside the Material scheme.
 */
data class ExtraColors(
    // Help descriptions and the loading sign.
    val dimText: Color,
    val submittedQuery: Color,
    val unsubmittedQuery: Color,
    val normalText: Color,
)

val LocalExtraColors = staticCompositionLocalOf<ExtraColors> {
    /**
     * Reading it with no provider above throws, so a missing TestTheme fails at once.
     */
    error("No extended colors present")
}

@Composable
fun TestTheme(dark: Boolean? = true, content: @Composable () -> Unit) {
    // Null follows the system setting; the default true forces dark.
    val isDarkTheme = (dark ?: isSystemInDarkTheme())

    val colors = if (isDarkTheme) {
        ExtraColors(Color.Gray, Color(0xFF4CAF50), Color.Yellow, Color.White)
    } else {
        // Light mode swaps yellow for Orange and uses black text.
        ExtraColors(Color.Gray, Color(0xFF4CAF50), Orange, Color.Black)
    }

    CompositionLocalProvider(
        LocalExtraColors provides colors
    ) {
        // Only the dark scheme overrides primary; light keeps Material defaults.
        val scheme = if (isDarkTheme) darkColorScheme(primary = Color(0xFF93E096)) else lightColorScheme()
        MaterialTheme(
            colorScheme = scheme,
            content = content
        )
    }
}

val Purple = Color(0xFF800080)
val Turquoise = Color(0xFF40E0D0)
val Gold = Color(0xFFFFD700)
val Orange = Color(0xFFFFA500)
val Pink = Color(0xFFFFC0CB)
val DarkRed = Color(0xFFD30202)

val extraColor: ExtraColors
    @Composable
    @ReadOnlyComposable
    get() = LocalExtraColors.current
