package com.telbevio.companion.ui.theme

// The same colours and fonts under the lowerCamel names most screens import.
val neonBg = NeonBg; val neonPanel = NeonPanel; val neonCyan = NeonCyan; val neonPink = NeonPink
val neonViolet = NeonViolet; val neonGreen = NeonGreen; val neonRed = NeonRed; val neonAmber = NeonAmber
val textPrimary = TextPrimary; val textSecondary = TextSecondary; val textMuted = TextMuted; val textFaint = TextFaint
val cyanOutline = CyanOutline; val cyanOutlineSoft = CyanOutlineSoft
val orbitron = Orbitron; val montserrat = Montserrat; val shareTechMono = ShareTechMono
