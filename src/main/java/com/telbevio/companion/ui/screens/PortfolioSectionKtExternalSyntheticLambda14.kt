package com.telbevio.companion.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restart callback that re-invokes a portfolio composable with its captured arguments. */
class PortfolioSectionKtExternalSyntheticLambda14(
    val text: String,
    val secondText: String,
    val modifier: Modifier,
    val packedValue: Long,
    val thirdText: String,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Both casts are unchecked: a non-Composer composer or a non-Int changed throws
     * ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Passes the captured arguments back in their original order, followed by the composer and
        // change flags.
        return `$r8$lambda$wPQJttTVrVDcIMhmJXsCF4hchEI`(
            text,
            secondText,
            modifier,
            packedValue,
            thirdText,
            changedFlags,
            defaultFlags,
            composer as Composer,
            changed as Int,
        )
    }
}
