/*
 * Defines the app's three font families from bundled font resources and the Material 3 type scale
 * NeonTypography built on them. Orbitron sets every headline, title and label style, and
 * Montserrat sets the three body styles. Each Orbitron and Montserrat entry points at the same
 * single resource but sets the variable font's weight axis to match its FontWeight (Bold pairs
 * with 700, Light with 300), so one file serves several weights. Weights that are not registered,
 * such as Montserrat Medium, are left to Compose's usual closest-weight matching.
 */
package com.telbevio.companion.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telbevio.companion.R

// ── TelbeVio fonts ──────────────────────────────────────────────────────────
@OptIn(ExperimentalTextApi::class)
val Orbitron = FontFamily(
    Font(R.font.orbitron, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.orbitron, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.orbitron, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.orbitron, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.orbitron, FontWeight.Black, variationSettings = FontVariation.Settings(FontVariation.weight(900)))
)

/**
 * Covers Thin through SemiBold, but not Medium or Bold, while the body styles below use only
 * Normal and Light. Adding a heavier body style means adding its weight and variation entry here,
 * or Compose substitutes a registered face.
 */
@OptIn(ExperimentalTextApi::class)
val Montserrat = FontFamily(
    Font(R.font.montserrat, FontWeight.Thin, variationSettings = FontVariation.Settings(FontVariation.weight(100))),
    Font(R.font.montserrat, FontWeight.ExtraLight, variationSettings = FontVariation.Settings(FontVariation.weight(200))),
    Font(R.font.montserrat, FontWeight.Light, variationSettings = FontVariation.Settings(FontVariation.weight(300))),
    Font(R.font.montserrat, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.montserrat, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600)))
)

/**
 * A single static face at Normal weight with no variation settings. NeonTypography never
 * references it, so a text style must set it explicitly to use it.
 */
val ShareTechMono = FontFamily(
    Font(R.font.share_tech_mono, FontWeight.Normal)
)

// ── Neon typography ──────────────────────────────────────────────────────────
val NeonTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Bold,
        fontSize = 32.sp, letterSpacing = 4.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Medium,
        fontSize = 26.sp, letterSpacing = 3.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Medium,
        fontSize = 20.sp, letterSpacing = 2.5.sp
    ),
    titleLarge = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Medium,
        fontSize = 22.sp, letterSpacing = 2.sp
    ),
    titleMedium = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Normal,
        fontSize = 16.sp, letterSpacing = 1.5.sp
    ),
    titleSmall = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Normal,
        fontSize = 12.sp, letterSpacing = 1.5.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = Montserrat, fontWeight = FontWeight.Normal,
        fontSize = 16.sp, letterSpacing = 0.5.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = Montserrat, fontWeight = FontWeight.Normal,
        fontSize = 14.sp, letterSpacing = 0.3.sp
    ),
    bodySmall = TextStyle(
        fontFamily = Montserrat, fontWeight = FontWeight.Light,
        fontSize = 12.sp, letterSpacing = 0.3.sp
    ),
    labelLarge = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Medium,
        fontSize = 13.sp, letterSpacing = 2.sp
    ),
    labelMedium = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Normal,
        fontSize = 10.sp, letterSpacing = 2.sp
    ),
    labelSmall = TextStyle(
        fontFamily = Orbitron, fontWeight = FontWeight.Normal,
        fontSize = 9.sp, letterSpacing = 3.sp
    )
)
