package com.telbevio.companion.ui.tour

/**
 * Один шаг обучения. `target` может быть null.
 */
data class TourStep(
    val chapter: Int,
    val target: String?,
    val title: String,
    val text: String,
    val action: TourAction = TourAction.NEXT,
    val route: String,
    /** Маршрут, которого ожидает шаг. */
    val waitRoute: String? = null,
    /** Маршрут для перехода по кнопке шага. */
    val goRoute: String? = null,
    val goLabel: String = "Далее",
    /** Опасное действие. */
    val danger: Boolean = false,
)
