package com.telbevio.companion.data.api

/** Human label for where a position's exit should be placed. */
fun futuresExitLabel(p: FuturesPosition): String = if (p.exit_kind == "channel") "Выход по закрытию 15м" else "Цель"

/** Exit price: the channel level in channel mode, otherwise the target. */
fun futuresExitPrice(p: FuturesPosition): Double? = if (p.exit_kind == "channel") p.exit_level else p.target
