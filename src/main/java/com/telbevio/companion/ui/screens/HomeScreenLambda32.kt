package com.telbevio.companion.ui.screens

import androidx.compose.runtime.Composer

class HomeScreenLambda32(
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
     * Same fields as HomeScreenLambda31, but forwards to homeScreenLambda32; keep both argument
     * lists in step.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        homeScreenLambda32(first, name, size, second, third, fourth,
            timeA, timeB, timeC, enabled, label, indexA, indexB,
            composer, changed)
    }
}
