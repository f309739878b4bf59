package com.telbevio.companion.ui.tour

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so only code in Spark.kt can use it.
 */
private data class Spark(val angle: Float, val speed: Float, val color: Color, val size: Float, val origin: Offset)
