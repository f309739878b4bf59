package com.telbevio.companion.ui.money

// Display label for a money movement kind; unknown kinds are shown as is.
private fun kindWord(kind: String): String = when (kind) {
    "deposit" -> "Пополнение"
    "fee" -> "Доля сервиса"
    "adjust" -> "Поправка"
    else -> kind
}
