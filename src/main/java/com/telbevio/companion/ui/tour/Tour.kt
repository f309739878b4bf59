/*
 * Runs a guided walkthrough over the app's screens. The Tour object holds Compose snapshot state
 * (active, index, intro, finale and the targets map), which the UI reads and recomposes on.
 * TOUR_STEPS is the ordered script: each step names the route it lives on, an optional target id
 * and how it advances. Composables tag themselves with tourTarget, which reports their root-space
 * rect into Tour.targets and scrolls the node into view when it is the current target. start,
 * next, back and onRoute move through the steps, while finish and stop end the run. Progress
 * persists in SharedPreferences through markDone and remember, which shouldOffer and resumeIndex
 * read back. navigate must be assigned before start, or route changes are silently skipped.
 */
package com.telbevio.companion.ui.tour

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

// ═══════════════════════════════════════════════════════════════
//  GLOBAL TOUR STATE — singleton
//  The tour's engine: global state, persistence and advancing.
// ═══════════════════════════════════════════════════════════════
object Tour {

    /**
     * The SharedPreferences file used by all four persistence methods; renaming it discards stored
     * progress.
     */
    private const val PREFS     = "tour"
    /**
     * Read by shouldOffer. markDone sets it to true, and remember sets it to false.
     */
    private const val K_DONE    = "done"      // recorrido completado alguna vez
    /**
     * A stored step index that can outlive changes to TOUR_STEPS, which is why resumeIndex clamps
     * it.
     */
    private const val K_RESUME  = "resume"    // paso en el que quedó

    // ── State ──
    var active by mutableStateOf(false)
        /**
         * Only Tour's own methods change this. While it is false, step is null, so onRoute ignores
         * routes.
         */
        private set
    /**
     * A position in TOUR_STEPS, kept within 0..lastIndex: start clamps it, next stops at the last
     * step, and back stops at 0.
     */
    var index by mutableIntStateOf(0)
        private set
    /**
     * Publicly writable, unlike active and index. Both start and stop reset it to false.
     */
    var intro by mutableStateOf(false)        // welcome screen activa
    /**
     * Set only by finish and cleared by start; stop leaves it as it is.
     */
    var finale by mutableStateOf(false)       // completion screen activa

    /** true if the tour has never been completed yet. */
    fun shouldOffer(ctx: Context): Boolean =
        !ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_DONE, false)

    /** The step to resume at (0 if none). Clamped to valid steps. */
    fun resumeIndex(ctx: Context): Int {
        // With the 32 steps listed below, lastIndex is 31. A stored 40 becomes 31, and a negative
        // value becomes 0.
        val last = TOUR_STEPS.lastIndex
        // A missing key reads as 0. An empty TOUR_STEPS would make coerceIn(0, -1) throw.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(K_RESUME, 0).coerceIn(0, last)
    }

    /** All registered targets (id -> rect). */
    val targets: SnapshotStateMap<String, Rect> = mutableStateMapOf()

    /** The current step, or null if no tour is running. */
    val step: TourStep? get() = if (active) TOUR_STEPS.getOrNull(index) else null

    /** Navigation callback. */
    var navigate: (String) -> Unit = {}

    /**
     * Accepts any Int and clamps it, so start(99) begins at step 31.
     */
    fun start(from: Int = 0) {
        // Drops every rect recorded before the restart, so only nodes that report their position
        // again are present.
        targets.clear()
        // TOUR_STEPS must be non-empty, both for this clamp and for the indexing below.
        index = from.coerceIn(0, TOUR_STEPS.lastIndex)
        intro = false
        finale = false
        // With active true, step now resolves to TOUR_STEPS[index] for every reader.
        active = true
        // Called synchronously. With the default no-op callback, the tour starts without leaving
        // the current screen.
        navigate(TOUR_STEPS[index].screen)
    }

    /** Advances. On the last step it finishes the tour. */
    fun next() {
        // On step 31, next ends the tour instead of incrementing, and index stays at 31.
        if (index >= TOUR_STEPS.lastIndex) return finish()
        // next() never calls navigate, even when the following step lives on another route, as
        // from step 3 (R_HOME) to step 4 (R_DEMO_DECK).
        index++
    }

    /**
     * Unlike next(), back() navigates itself when the step before is on another screen.
     */
    fun back() {
        // No wrap-around: back on the first step does nothing.
        if (index == 0) return
        // Both steps are read before the decrement, so they describe the boundary being crossed.
        val prev = TOUR_STEPS[index - 1]
        val cur  = TOUR_STEPS[index]
        // Stepping back from 13 (R_DEMO_PAIR) to 12 (R_DEMO_DECK) navigates to R_DEMO_DECK. Going
        // from 5 to 4, where both are on R_DEMO_DECK, does not navigate.
        index--
        // If going back changes the route, navigates to the previous step's route.
        if (prev.screen != cur.screen) navigate(prev.screen)
    }

    /** On a route change, advances a TAP step that was waiting for that route. */
    fun onRoute(route: String?) {
        // After finish or stop, step is null, so later route changes do nothing.
        val s = step ?: return
        // A prefix match, so routes that extend next also count. A null route never matches.
        if (s.action == TourAction.TAP && s.next != null && route?.startsWith(s.next) == true) {
            // At step 12 (TAP, next = R_DEMO_PAIR), a route of "tour_pair" matches and index
            // becomes 13. Steps that are not TAP, or whose next is null, never advance here.
            next()
        }
    }

    /** Finishes the tour and shows the final screen. */
    fun finish() { active = false; finale = true }

    /** Stops the tour without completing it. */
    fun stop() {
        // Keeps index and finale unchanged and writes nothing. Position is saved only through
        // remember or markDone.
        active = false; intro = false
    }

    /**
     * Marks the tour as COMPLETED: it won't be offered again.
     */
    fun markDone(ctx: Context) {
        // Also resets the resume index to 0, so resumeIndex returns 0 afterwards. apply() updates
        // the in-memory preferences at once and writes to disk in the background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_DONE, true).putInt(K_RESUME, 0).apply()
    }

    /**
     * Remembers the current step to RESUME later.
     */
    fun remember(ctx: Context) {
        // Writing done = false makes shouldOffer return true again, even after an earlier
        // markDone. The saved index is read back clamped by resumeIndex.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_DONE, false).putInt(K_RESUME, index).apply()
    }
}

// ── Маршруты экранов, по которым проходит тур ──
const val R_HOME = "home"
/**
 * Route strings passed to navigate and matched by prefix in onRoute.
 */
const val R_MESSAGES = "messages"
const val R_PROFILE = "profile"
/**
 * The three demo routes share "tour_", but none is a prefix of another, so onRoute's startsWith
 * check cannot mistake one for another.
 */
const val R_DEMO_DECK = "tour_demo"
const val R_DEMO_PAIR = "tour_pair"
const val R_DEMO_SETTINGS = "tour_settings"

/**
 * Position in this list lines up with TourStep.chapter: the values 0 to 5 used in TOUR_STEPS map
 * to these six entries.
 */
val TOUR_CHAPTERS = listOf(
    "Главная",
    "Карточка",
    "Пара",
    "Настройки",
    "Сообщения",
    "Профиль",
)

// ── Шаги тура по главам ──────────────────────────────────────────────────────
// TAP ведёт на следующий экран нажатием на цель, GO — кнопкой с подписью goLabel.
val TOUR_STEPS = listOf(
    // ── 0 — Главная ──
    TourStep(
        chapter = 0,
        target = "home_portfolio",
        title = "Твой портфель",
        desc = "Сколько денег под ботом всего, сколько он заработал на сделках " +
            "и доходность за сутки, месяц и год. Ниже — сравнение: насколько бот " +
            "обогнал простую покупку монеты.",
        screen = R_HOME,
    ),
    TourStep(
        chapter = 0,
        target = "home_add",
        title = "Добавить пару",
        desc = "Каждая пара — отдельный бот со своими деньгами и настройками. " +
            "Можно держать несколько: например SOL и AVAX. Сейчас ничего не " +
            "создаём — просто знай, где эта кнопка.",
        screen = R_HOME,
    ),
    TourStep(
        chapter = 0,
        target = "bottom_bar",
        title = "Три раздела",
        desc = "Главная — твои пары. Сообщения — всё, что делает бот, и " +
            "переписка с администратором. Профиль — счёт, ключи, безопасность " +
            "и это обучение.",
        screen = R_HOME,
    ),

    // ── 1 — Карточка (на демо-примере) ──
    TourStep(
        chapter = 1,
        target = null,
        title = "Посмотрим на пару",
        desc = "Покажу карточку пары на примере. Числа вымышленные, на твои " +
            "деньги это никак не влияет.",
        action = TourAction.GO,
        screen = R_HOME,
        go = R_DEMO_DECK,
        goLabel = "Открыть пример",
    ),
    TourStep(
        chapter = 1,
        target = "card_whole",
        title = "Карточка пары",
        desc = "Так выглядит каждая пара на главной. Если пар несколько — " +
            "карточки листаются пальцем вбок.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_dot",
        title = "Точка состояния",
        desc = "Зелёная — бот торгует, янтарная — на связи, но остановлен, " +
            "красная — бот не на связи. Нажатие на точку: «закрыть пару после " +
            "цикла» — бот дождётся продажи, всё продаст и уберёт пару. Взведённая " +
            "точка мигает. Вопросик рядом объясняет то же самое.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_bell",
        title = "Колокольчик",
        desc = "Звенеть ли телефону по этой паре. Выключил — сообщения всё " +
            "равно копятся в ленте, просто без звука.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_prices",
        title = "Цена и средняя",
        desc = "Баланс пары и текущая цена. «Средняя» — по какой цене в среднем " +
            "куплены монеты: цена выше средней — пара в плюсе. «От 1-й покупки» — " +
            "насколько цена ушла от первой покупки цикла.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_profit",
        title = "Прибыль и время",
        desc = "«Прибыль пары» — сколько она уже заработала закрытыми сделками. " +
            "«Сделка» — плюс или минус открытого цикла прямо сейчас. «Работает» " +
            "и «В сутки» — сколько пара трудится и сколько в среднем приносит " +
            "за день.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_cycle",
        title = "Полоса цикла",
        desc = "Где цена между следующей докупкой (слева) и продажей (справа). " +
            "Цифры под полосой — сколько покупок сделано и сколько осталось до " +
            "продажи. Бот покупает на падении частями и продаёт всё разом, когда " +
            "набралась прибыль.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_psc",
        title = "PSC — подстраховка",
        desc = "Второй, параллельный цикл. Включается, когда цена долго стоит на " +
            "месте: зарабатывает на небольших колебаниях, пока основной цикл ждёт. " +
            "Здесь видно, через сколько он взведётся.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_interval",
        title = "Интервальный режим",
        desc = "Глубоко в цикле (по умолчанию с 8-й покупки) бот докупает не на " +
            "каждом падении, а по времени — не чаще раза в час. Если цена падает " +
            "сильно, ожидание продлевается: так деньги цикла не сгорают за минуты " +
            "в обвал. Здесь видно, через сколько следующая покупка.",
        screen = R_DEMO_DECK,
    ),
    TourStep(
        chapter = 1,
        target = "card_whole",
        title = "Открой пару",
        desc = "Нажми на карточку — откроется экран пары с графиком и кнопками " +
            "управления.",
        action = TourAction.TAP,
        screen = R_DEMO_DECK,
        next = R_DEMO_PAIR,
    ),

    // ── 2 — Пара (на демо-примере) ──
    TourStep(
        chapter = 2,
        target = "pair_chart",
        title = "График",
        desc = "Цена и все сделки бота. Двумя пальцами — приблизить, пальцем — " +
            "листать историю. Значок в углу открывает график на весь экран и сам " +
            "поворачивает его набок.",
        screen = R_DEMO_PAIR,
    ),
    TourStep(
        chapter = 2,
        target = "pair_chart_help",
        title = "Что значат значки",
        desc = "Заполненные фигуры — основной цикл, контурные — PSC. Золотая " +
            "точка — сделка вышла по цене лучше расчётной; приблизь график — " +
            "рядом появится рамка «выгоднее на N%». Пунктиры — где бот купит и " +
            "где продаст. Полная расшифровка — по этому вопросику.",
        screen = R_DEMO_PAIR,
    ),
    TourStep(
        chapter = 2,
        target = "pair_trades",
        title = "Журнал сделок",
        desc = "Каждая покупка и продажа этой пары: сколько монет, на сколько " +
            "долларов и с какой прибылью.",
        screen = R_DEMO_PAIR,
    ),
    TourStep(
        chapter = 2,
        target = "pair_capital",
        title = "＋ Капитал",
        desc = "Если пара потратила свои деньги и стоит, здесь можно докинуть " +
            "капитала, не останавливая её. Окно покажет, сколько не хватает на " +
            "следующую покупку, и на сколько покупок хватит после. Когда пара " +
            "ждёт денег, кнопка мягко мигает.",
        screen = R_DEMO_PAIR,
    ),
    TourStep(
        chapter = 2,
        target = "pair_start",
        title = "СТАРТ",
        desc = "Бот начинает торговать этой парой по её настройкам — настоящими " +
            "ордерами на бирже. Перед запуском приложение переспросит.",
        screen = R_DEMO_PAIR,
    ),
    TourStep(
        chapter = 2,
        target = "pair_stop",
        title = "СТОП",
        desc = "Бот перестаёт торговать. Монеты и ордера остаются как есть — " +
            "ничего не продаётся. Поправил настройки — жми СТАРТ, и он " +
            "продолжит. Пока пара торгует, внизу только эта кнопка.",
        screen = R_DEMO_PAIR,
    ),
    TourStep(
        chapter = 2,
        target = "pair_reload",
        title = "ПЕРЕЗАГРУЗКА",
        desc = "Осторожно: бот ПРОДАСТ ПО РЫНКУ всё по этой паре и обнулит её, " +
            "как новую. Отменить нельзя, поэтому приложение попросит отпечаток. " +
            "Нужна, если хочешь начать пару с чистого листа.",
        screen = R_DEMO_PAIR,
        danger = true,
    ),
    TourStep(
        chapter = 2,
        target = "pair_remove",
        title = "Удалить пару",
        desc = "Убирает пару совсем. Доступно, только когда пара остановлена, — " +
            "пару с монетами одним касанием не потерять.",
        screen = R_DEMO_PAIR,
        danger = true,
    ),
    TourStep(
        chapter = 2,
        target = "pair_settings",
        title = "Настройки пары",
        desc = "Нажми — посмотрим, что можно настроить.",
        action = TourAction.TAP,
        screen = R_DEMO_PAIR,
        next = R_DEMO_SETTINGS,
    ),

    // ── 3 — Настройки (на демо-примере) ──
    TourStep(
        chapter = 3,
        target = "settings_groups",
        title = "Разделы настроек",
        desc = "Слева — настройки по разделам: нажми на раздел, он раскроется. " +
            "Числа меняются кнопками − и + или касанием. Справа «Прогноз цикла» " +
            "сразу показывает, что изменится.",
        screen = R_DEMO_SETTINGS,
    ),
    TourStep(
        chapter = 3,
        target = "settings_save",
        title = "Применить",
        desc = "Меняются только поля, которые ты тронул. Бот подтверждает, что " +
            "принял, — это видно здесь же. Пока пара торгует, настройки открыты " +
            "только для просмотра.",
        screen = R_DEMO_SETTINGS,
    ),
    TourStep(
        chapter = 3,
        target = null,
        title = "Пример закончился",
        desc = "Дальше — настоящие экраны. Перейдём в сообщения.",
        action = TourAction.GO,
        screen = R_DEMO_SETTINGS,
        go = R_MESSAGES,
        goLabel = "К сообщениям",
    ),

    // ── 4 — Сообщения ──
    TourStep(
        chapter = 4,
        target = "msg_filters",
        title = "Фильтры",
        desc = "Все события бота одной лентой. Фильтр сужает её до одной пары. " +
            "ADMIN — переписка с владельцем сервиса: вопросы, предложения, " +
            "жалобы, можно с фото.",
        screen = R_MESSAGES,
    ),
    TourStep(
        chapter = 4,
        target = null,
        title = "Копировать текст",
        desc = "Зажми палец на любом тексте — появится выделение, растяни " +
            "ручками и нажми «Копировать». Значок ⧉ у сообщения копирует его " +
            "целиком — удобно переслать.",
        screen = R_MESSAGES,
    ),
    TourStep(
        chapter = 4,
        target = "bottom_profile",
        title = "Профиль",
        desc = "Нажми — заглянем в профиль.",
        action = TourAction.TAP,
        screen = R_MESSAGES,
        next = R_PROFILE,
    ),

    // ── 5 — Профиль ──
    TourStep(
        chapter = 5,
        target = "profile_money",
        title = "Мой счёт",
        desc = "Оплата сервиса — 20% только от прибыли за месяц. Месяц без " +
            "прибыли — ничего. Здесь баланс, бесплатный период, все сделки для " +
            "проверки и пополнение.",
        screen = R_PROFILE,
    ),
    TourStep(
        chapter = 5,
        target = "profile_update",
        title = "Обновление",
        desc = "Когда выходит новая версия, кнопка светится — нажал, и " +
            "приложение обновится само.",
        screen = R_PROFILE,
    ),
    TourStep(
        chapter = 5,
        target = "profile_sections",
        title = "Справка, данные, безопасность",
        desc = "«Как этим пользоваться» — подробная инструкция. «Личные данные» " +
            "— ключ Bybit (и прежние MEXC и KuCoin). «Безопасность» — пароль и " +
            "вход по отпечатку.",
        screen = R_PROFILE,
    ),
    TourStep(
        chapter = 5,
        target = "profile_tour",
        title = "Обучение",
        desc = "Это обучение всегда здесь — можно пройти заново в любой момент.",
        screen = R_PROFILE,
    ),
)

/**
 * Отмечает узел как цель тура: его прямоугольник в координатах рута
 * (onGloballyPositioned) пишется в Tour.targets под [id] и убирается оттуда,
 * когда узел покидает композицию. Если узел — цель текущего шага, экран
 * прокручивается к нему.
 */
fun Modifier.tourTarget(id: String): Modifier = composed {
    // Remembered per use of the modifier, so the same requester is both attached to the node and
    // used by the scroll effect below.
    val requester = remember { BringIntoViewRequester() }

    // При выходе узла из композиции убираем его из реестра целей
    DisposableEffect(id) { onDispose { Tour.targets.remove(id) } }

    // Прокручиваем к узлу, только когда он — цель текущего шага.
    val current = Tour.step?.target
    // Re-runs whenever the current step's target id changes. Moving from step 11 to step 12
    // scrolls "card_whole" into view. Two consecutive steps with the same target would not scroll
    // again, and an inactive tour (null) never scrolls.
    LaunchedEffect(current) {
        // Any exception from bringIntoView is caught here and does not leave the effect.
        if (current == id) runCatching { requester.bringIntoView() }
    }

    // onGloballyPositioned runs after each layout pass in which the node's position may change, so
    // the map entry follows scrolling and resizing. Because targets is snapshot state, readers
    // recompose on each update.
    bringIntoViewRequester(requester).onGloballyPositioned {
        // Keyed only by id, so a second node with the same id overwrites the rect.
        Tour.targets[id] = it.boundsInRoot()
    }
}
