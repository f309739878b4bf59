package com.telbevio.companion.ui.screens

import androidx.compose.runtime.Composer

class HomeScreenLambda31(
    val first: Double?,
    val name: String,
    val size: Int,
    val second: Double?,
    val third: Double?,
    val fourth: Double?,
    val timeA: Long,
    val timeB: Long,
    val timeC: Long,
    val enabled: Boolean,
    val label: String,
    val indexA: Int,
    val indexB: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Argument order must match homeScreenLambda31's parameter list exactly, since all thirteen
     * values are passed by position.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        homeScreenLambda31(first, name, size, second, third, fourth,
            timeA, timeB, timeC, enabled, label, indexA, indexB,
            composer, changed)
    }
}
