package com.telbevio.companion.ui.tour

/**
 * Один шаг обучения. `target` может быть null.
 */
data class TourStep(
    val chapter: Int,
    val target: String?,
    val title: String,
    val desc: String,
    val action: TourAction = TourAction.NEXT,
    val screen: String,
    /** Маршрут, которого ожидает шаг. */
    val next: String? = null,
    /** Маршрут для перехода по кнопке шага. */
    val go: String? = null,
    val goLabel: String = "Далее",
    /** Опасное действие. */
    val danger: Boolean = false,
)
