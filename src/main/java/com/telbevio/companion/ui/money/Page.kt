package com.telbevio.companion.ui.money

/** Страницы денежного экрана. */
private enum class Page { MAIN, TOPUP, DEALS, MOVES, ADMIN, REPORT }
