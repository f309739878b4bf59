/*
 * Wraps content in a Material 3 dark theme built from the neon palette and, after each composition
 * outside layout preview, makes the host activity's system bars transparent with light icons.
 */
package com.telbevio.companion.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Each role on an accent uses the dark background as its text colour, keeping labels readable.
 */
private val NeonColorScheme = darkColorScheme(
    primary = NeonCyan,
    onPrimary = NeonBg,
    secondary = NeonPink,
    onSecondary = NeonBg,
    tertiary = NeonGreen,
    onTertiary = NeonBg,
    background = NeonBg,
    onBackground = TextPrimary,
    surface = NeonPanel,
    onSurface = TextPrimary,
    surfaceVariant = NeonPanel,
    onSurfaceVariant = TextSecondary,
    error = NeonRed,
    onError = NeonBg,
    outline = CyanOutline,
    outlineVariant = CyanOutlineSoft,
)

/** Тёмная неоновая тема; системные панели делаются прозрачными со светлыми значками. */
@Composable
fun TelbeVioTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Preview rendering has no real activity window, so the window calls are skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // Alpha 0 keeps the background's RGB but makes the bar fully transparent, so content
            // shows behind it.
            window.statusBarColor = NeonBg.copy(alpha = 0f).toArgb()
            window.navigationBarColor = NeonBg.copy(alpha = 0f).toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            // False marks the bars as sitting on a dark background, so their icons are drawn
            // light.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
    }
    MaterialTheme(colorScheme = NeonColorScheme, typography = NeonTypography, content = content)
}
