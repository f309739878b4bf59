package com.telbevio.companion.ui.money

/** Страницы денежного экрана. */
internal enum class Page { MAIN, TOPUP, DEALS, MOVES, ADMIN, REPORT }
