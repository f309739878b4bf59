/*
 * Fixed ARGB palette for the dark neon theme, with opaque accents and panels and translucent white
 * and cyan tints.
 */
package com.telbevio.companion.ui.theme

import androidx.compose.ui.graphics.Color

val NeonBg = Color(0xFF080C10)       // тёмный неоновый фон
val NeonPanel = Color(0xFF0B1118)
val NeonCyan = Color(0xFF00EEFF)     // основной акцент
val NeonPink = Color(0xFFFF00CC)
val NeonViolet = Color(0xFF9900FF)
val NeonGreen = Color(0xFF00FF88)
val NeonRed = Color(0xFFFF3355)
val NeonAmber = Color(0xFFFFAA00)

val TextPrimary = Color(0xFFFFFFFF)
/**
 * The leading byte is alpha, so 0xB3 keeps about 70% opacity, 0x66 about 40% and 0x33 about 20%.
 */
val TextSecondary = Color(0xB3FFFFFF)
val TextMuted = Color(0x66FFFFFF)
val TextFaint = Color(0x33FFFFFF)
val CyanOutline = Color(0x2E00EEFF)
val CyanOutlineSoft = Color(0x1400EEFF)
