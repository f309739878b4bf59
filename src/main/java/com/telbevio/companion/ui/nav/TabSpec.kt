package com.telbevio.companion.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs a screen with the icon and label shown for its tab.
 */
internal data class TabSpec(val screen: Screen, val icon: ImageVector, val label: String)
