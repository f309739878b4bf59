/*
 * Lower-case aliases that hold the same values as MexcGold, KucoinGreen and BybitOrange.
 */
package com.telbevio.companion.ui.components

val mexcGold = MexcGold; val kucoinGreen = KucoinGreen; val bybitOrange = BybitOrange
