package com.telbevio.companion.ui.screens

import androidx.compose.runtime.Composer
import com.telbevio.companion.data.api.SessionCardDto

/**
 * Holds every argument so each invoke passes the same values, in this order, plus the composer and
 * the changed bits.
 */
class HomeScreenLambda22(
    val dto: SessionCardDto,
    val onFirst: Function0<Unit>,
    val flag: Boolean?,
    val onSecond: Function0<Unit>,
    val isOn: Boolean,
    val onThird: Function0<Unit>,
    val onFourth: Function0<Unit>,
    val isLast: Boolean,
    val index: Int,
    val count: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        homeScreenLambda22(dto, onFirst, flag, onSecond, isOn, onThird,
            onFourth, isLast, index, count, composer, changed)
    }
}
