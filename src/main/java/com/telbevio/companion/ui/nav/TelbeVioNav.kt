package com.telbevio.companion.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.telbevio.companion.data.SessionHealth
import com.telbevio.companion.ui.components.rememberAuthRepository
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.components.rememberSessionStore
import com.telbevio.companion.ui.components.NeonBottomBar
import com.telbevio.companion.ui.update.UpdatePrompt
import kotlinx.coroutines.launch

// Нижнее меню видно на трёх главных разделах.
val mainTabs: List<Screen> = listOf(Screen.Home, Screen.Messages, Screen.Profile)

@Composable
fun TelbeVioNavHost() {
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    // Exact string match: routes with arguments such as "futures/{id}" never show the bar.
    // currentRoute is null until the graph is set.
    val showBottomBar = mainTabs.any { it.route == currentRoute }
    // Контекст для проверки «офер показывали уже или нет».
    val tourCtx = androidx.compose.ui.platform.LocalContext.current

    // Экскурсия переключает экраны сама: главный раздел — как вкладку,
    // всё остальное — через стек.
    LaunchedEffect(Unit) {
        // Assigned once. navController comes from rememberNavController, so the captured instance
        // stays the same for this host.
        com.telbevio.companion.ui.tour.Tour.navigate = { route ->
            val isTab = mainTabs.any { it.route == route }
            if (isTab) {
                navController.navigate(route) {
                    // Tour tab switches drop the saved tab state (saveState = false). The bottom
                    // bar saves and restores it instead.
                    popUpTo(Screen.Home.route) { saveState = false }
                    launchSingleTop = true
                }
            } else {
                // Уже на этом экране — ничего не делаем.
                if (navController.currentDestination?.route != route) {
                    // Если этот экран УЖЕ в стеке — щёлкаем назад к нему, чтоб не
                    // копились дубли. Иначе чинно его добавить.
                    val popped = navController.popBackStack(route, inclusive = false)
                    if (!popped) navController.navigate(route) { launchSingleTop = true }
                }
            }
        }
    }
    // Сообщаем экскурсии о смене экрана.
    LaunchedEffect(currentRoute) { com.telbevio.companion.ui.tour.Tour.onRoute(currentRoute) }

    // Предложение экскурсии: с короткой паузой на Главном, 1 раз за прогон.
    var tourOffered by remember { androidx.compose.runtime.mutableStateOf(false) }
    LaunchedEffect(currentRoute) {
        if (currentRoute == Screen.Home.route && !tourOffered &&
            !com.telbevio.companion.ui.tour.Tour.active &&
            com.telbevio.companion.ui.tour.Tour.shouldOffer(tourCtx)
        ) {
            // The flag is set before the delay. If the route leaves Home within 600 ms, this
            // effect is cancelled, intro is never set, and the offer is not repeated while this
            // host stays composed.
            tourOffered = true
            kotlinx.coroutines.delay(600)
            com.telbevio.companion.ui.tour.Tour.intro = true
        }
    }

    // «Что нового» этой версии: на Главном, пока не просмотрено, если экскурсия уже не предлагается.
    LaunchedEffect(currentRoute) {
        if (currentRoute == Screen.Home.route && !com.telbevio.companion.ui.tour.Tour.shouldOffer(tourCtx) &&
            (com.telbevio.companion.data.WhatsNewStore.seenVersion(tourCtx) ?: 0) < com.telbevio.companion.BuildConfig.VERSION_CODE
        ) com.telbevio.companion.ui.whatsnew.WhatsNewUi.open = true
    }

    // Окно-подсказка «миграция на Bybit»: показывается ОДИН раз за прогон на
    // Главном, если нужно, и не мешает экскурсии.
    val botRepo = rememberBotRepository()
    val migCtx = androidx.compose.ui.platform.LocalContext.current
    LaunchedEffect(Unit) {
        // Loaded once per composition of this host, before the Home check below reads BybitMove.
        com.telbevio.companion.ui.migration.BybitMove.load(migCtx)
    }
    val exForMove = com.telbevio.companion.ui.state.ExchangesCache.data
        .collectAsState().value
    LaunchedEffect(currentRoute, exForMove) {
        val move = com.telbevio.companion.ui.migration.BybitMove
        if (currentRoute == Screen.Home.route && !move.shownThisLaunch &&
            move.needed(exForMove) && !com.telbevio.companion.ui.tour.Tour.active &&
            !com.telbevio.companion.ui.tour.Tour.intro) {
            // Same ordering as the tour offer: if the route or the exchanges list changes during
            // the 800 ms pause, openNeeded is skipped but shownThisLaunch stays true.
            move.shownThisLaunch = true
            kotlinx.coroutines.delay(800)
            move.openNeeded()
        }
    }

    // Тихий опрос уведомлений на главных разделах, кроме «Сообщений»: раз в 20 с
    // считаем непрочитанные для бейджа на таб-иконке.
    LaunchedEffect(Unit) {
        while (true) {
            // The route is read from navController on every pass. The effect is keyed on Unit, so
            // currentRoute captured here would stay at its first value.
            val route = navController.currentDestination?.route
            if (route != null && route != Screen.Messages.route &&
                mainTabs.any { it.route == route }) {
                // Only the newest 100 notifications are fetched, so the badge count tops out at
                // 100. A failed call leaves the previous count in UnreadStore.
                val nt = botRepo.notifications(limit = 100)
                if (nt is com.telbevio.companion.data.ApiResult.Success)
                    com.telbevio.companion.ui.state.UnreadStore
                        .set(nt.data.count { !it.read })
            }
            // The first pass runs at once, usually on Splash, where nothing is fetched. Polling
            // lasts as long as this host is composed.
            kotlinx.coroutines.delay(20_000)
        }
    }

    // Тихий релогин: сессия отвалилась → СНАЧАЛА перелогиниваемся СОХРАНЁННЫМ
    // паролем. Только если не вышло — диалог «Повторить вход».
    val sessionStore = rememberSessionStore()
    val sessionInvalid by SessionHealth.invalid.collectAsState()
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val authRepo = rememberAuthRepository()
    // Состояние тихого релогина: эффект перезапускается по смене sessionInvalid.
    // RUNNING → при успехе IDLE; FAILED → просим войти руками.
    var silentState by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(SilentRelogin.IDLE)
    }
    androidx.compose.runtime.LaunchedEffect(sessionInvalid) {
        // Session is valid again, so clear any FAILED state so that a later invalidation tries
        // silently first.
        if (!sessionInvalid) { silentState = SilentRelogin.IDLE; return@LaunchedEffect }
        if (silentState != SilentRelogin.IDLE) return@LaunchedEffect
        silentState = SilentRelogin.RUNNING
        val ok = authRepo.reLoginSilently(ctx)
        if (ok) {
            // Success path: health is reset and the state goes back to IDLE, ready for the next
            // invalidation.
            com.telbevio.companion.data.SessionHealth.reset()
            silentState = SilentRelogin.IDLE
        } else {
            // Сохранённый пароль больше не подходит — забываем его.
            com.telbevio.companion.data.SavedCredentials.forgetPassword(ctx)
            // The password is forgotten before FAILED is set, so the dialog shows only after the
            // saved password is gone.
            silentState = SilentRelogin.FAILED
        }
    }

    // Диалог — только если тихий релогин не удался, и не на экранах входа/регистрации.
    val needManualLogin = sessionInvalid && silentState == SilentRelogin.FAILED
    // Not shown over Login/Register, where the user is already entering credentials.
    if (needManualLogin && currentRoute != Screen.Login.route && currentRoute != Screen.Register.route) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { com.telbevio.companion.data.SessionHealth.reset() },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        // The stored session is cleared before the login screen opens.
                        ClearSessionAndLogin(sessionStore, navController)()
                    }
                }) { androidx.compose.material3.Text("Повторить вход") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = { com.telbevio.companion.data.SessionHealth.reset() },
                ) { androidx.compose.material3.Text("Позже") }
            },
            title = { androidx.compose.material3.Text("Важно: повторите вход") },
            text = {
                androidx.compose.material3.Text(
                    if (com.telbevio.companion.data.SavedCredentials.isEnabled(ctx))
                        "Не получилось перезайти сохранёнными данными — возможно, пароль изменился. Введи его один раз, и дальше вход снова будет автоматическим."
                    else
                        "Сервер больше не принимает сессию. Включи «Запомнить меня» на входе — и приложение будет перезаходить само.",
                )
            },
            containerColor = androidx.compose.ui.graphics.Color(0xFF0B1118),
            titleContentColor = com.telbevio.companion.ui.theme.textPrimary,
            textContentColor = com.telbevio.companion.ui.theme.textSecondary,
        )
    }

    // Оболочка: Scaffold с навигацией и окна поверх него.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // Inside the Box, later children draw over earlier ones. So the update prompt, dialogs,
    // overlays and TourHost below sit above the Scaffold, with TourHost topmost.
    Scaffold(
        // Нижнее меню — только на таб-экранах.
        bottomBar = {
            if (showBottomBar) NeonBottomBar(currentRoute) { route ->
                if (route != currentRoute) {
                    navController.navigate(route) {
                        launchSingleTop = true
                        // При переключении табов возвращаемся в корень стека,
                        // чтобы не копить бесконечно «Главный → Сообщения → …».
                        popUpTo(Screen.Home.route) { saveState = true }
                        restoreState = true
                    }
                }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->

        NavHost(navController = navController, startDestination = Screen.Splash.route) {
            // Стартуем со сплэша.
            composable(Screen.Splash.route) { SplashDestination(navController)(this, it) }

            composable(Screen.Login.route, content = LoginContent(navController))
            composable(Screen.Register.route) { RegisterDestination(navController)(this, it) }

            composable(Screen.Home.route) {
                HomeDestination(padding, navController)(this, it)
            }
            // Экран фьючерса; аргумент маршрута — id.
            composable(
                route = "futures/{id}",
                arguments = listOf(androidx.navigation.navArgument("id") {
                    type = androidx.navigation.NavType.StringType
                }),
            ) {
                FuturesDetailDestination(navController)(this, it)
            }
            composable(Screen.Messages.route) {
                MessagesDestination(padding)(this, it)
            }
            composable(Screen.Profile.route) {
                ProfileDestination(padding, navController)(this, it)
            }
            // ── Экскурсия: демо-страницы ────
            composable("tour_demo")     { TourDemoDestination(padding, navController)(this, it) }
            composable("tour_pair")     { PairDetailDestination(padding, navController)(this, it) }
            composable("tour_settings") { SettingsDestination(padding, navController)(this, it) }
            // Экран «Финансы».
            composable(Screen.Money.route) {
                MoneyDestination(padding, navController)(this, it)
            }
            // «Безопасность».
            composable(Screen.Security.route) {
                SecurityDestination(padding, navController)(this, it)
            }
            // «Как всё работает» — гайд по приложению.
            composable(Screen.Help.route) {
                HelpDestination(navController)(this, it)
            }
            // «Связаться с нами».
            composable(Screen.Support.route) {
                SupportScreenContent(navController)(this, it)
            }
            // Профиль пользователя по логину из маршрута.
            composable("user_view/{login}") {
                UserViewContent(navController)(this, it)
            }
            // Личные данные.
            composable(Screen.PersonalData.route) {
                PersonalDataContent(padding, navController)(this, it)
            }
            // Детальный вид пары. Ключ — sessionId.
            composable(
                route = Screen.PairDetail.route,
                arguments = listOf(navArgument("sessionId") { type = NavType.StringType }),
            ) {
                PairDetailContent(padding, navController)(this, it)
            }
            // Настройки и стопы пары. Ключ — sessionId.
            composable(
                route = Screen.PairSettings.route,
                arguments = listOf(navArgument("sessionId") { type = NavType.StringType }),
            ) {
                SettingsContent(padding, navController)(this, it)
            }
        }
    }
        // Проверка обновления: не на сплэше и не во время экскурсии.
        UpdatePrompt(
            controls = currentRoute != null &&
                currentRoute != Screen.Splash.route &&
                !com.telbevio.companion.ui.tour.Tour.active &&
                !com.telbevio.companion.ui.tour.Tour.intro &&
                !com.telbevio.companion.ui.tour.Tour.finale,
        )
        // «Что нового».
        if (com.telbevio.companion.ui.whatsnew.WhatsNewUi.open) {
            com.telbevio.companion.ui.whatsnew.WhatsNewDialog(
                onDismiss = { com.telbevio.companion.ui.whatsnew.WhatsNewUi.open = false },
            )
        }
        // Окно-подсказка «миграция на Bybit» — поверх всего, кнопка ведёт на
        // PersonalData.
        if (com.telbevio.companion.ui.migration.BybitMove.open) {
            com.telbevio.companion.ui.migration.BybitMoveDialog(
                onDismiss = { com.telbevio.companion.ui.migration.BybitMove.open = false },
                onGo = {
                    com.telbevio.companion.ui.migration.BybitMove.open = false
                    if (currentRoute != Screen.PersonalData.route)
                        navController.navigate(Screen.PersonalData.route)
                },
            )
        }
        // Оверлей действий поверх всего.
        com.telbevio.companion.ui.components.ActionOverlayHost()
        com.telbevio.companion.ui.settings.PresetNoticeHost()
        // Экскурсия рисуется ПОВЕРХ всего.
        com.telbevio.companion.ui.tour.TourHost()
    }
}

/** На чистый вход (сброс стека). */
fun goLogin(navController: NavHostController) {
    navController.navigate(Screen.Login.route) {
        // popUpTo(0) inclusive empties the whole back stack, so Back cannot return to screens
        // from the dropped session.
        popUpTo(0) { inclusive = true }
    }
}

/** На Главное со сбросом стека. */
fun goHome(navController: NavHostController) {
    // Same full stack reset as goLogin, so Home becomes the only entry.
    navController.navigate(Screen.Home.route) {
        popUpTo(0) { inclusive = true }
    }
}

// Состояние тихого релогина.
private enum class SilentRelogin { IDLE, RUNNING, FAILED }
