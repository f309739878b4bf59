package com.telbevio.companion.ui.help

/** Блок содержимого раздела справки. */
sealed interface Block {
    /**
     * Block is sealed, so an exhaustive when must handle all six variants.
     */
    data class P(val text: String) : Block            // основной абзац
    data class Sub(val text: String) : Block          // подзаголовок блока
    data class Bullets(val items: List<String>) : Block  // «• пункт»
    data class Pairs(val rows: List<Pair<String, String>>) : Block // имя → значение
    data class Warn(val text: String) : Block         // заметная плашка
    data class Art(val kind: String) : Block          // визуальный элемент (иллюстрация)
}
