/*
 * Defines every navigation route together with its screen title. Routes containing a brace
 * placeholder take an argument, and their build functions fill it in to produce the concrete route
 * to navigate to.
 */
package com.telbevio.companion.ui.nav

/** Маршруты навигации и заголовки экранов. */
sealed class Screen(val route: String, val title: String) {
    object Login : Screen("login", "Вход")
    object Home : Screen("home", "Главная")
    object Messages : Screen("messages", "Сообщения")
    object Support : Screen("support", "Клиенты")
    object Profile : Screen("profile", "Профиль")

    object Help : Screen("help", "Как этим пользоваться")

    /**
     * For example, build(true) yields "money/true", which fills the {admin} placeholder.
     */
    object Money : Screen("money/{admin}", "Мой счёт") {
        fun build(admin: Boolean) = "money/$admin"
    }

    object PersonalData : Screen("personal_data", "Личные данные")
    object Security : Screen("security", "Безопасность")

    object UserView : Screen("user_view", "Просмотр аккаунта")

    object Register : Screen("register", "Регистрация")
    object Splash : Screen("splash", "Splash")

    object PairDetail : Screen("pair_detail/{sessionId}", "Пара") {
        fun build(sessionId: String) = "pair_detail/$sessionId"
    }

    /**
     * build("abc") gives "pair_settings/abc", filling the {sessionId} placeholder.
     */
    object PairSettings : Screen("pair_settings/{sessionId}", "Настройки") {
        fun build(sessionId: String) = "pair_settings/$sessionId"
    }

}
