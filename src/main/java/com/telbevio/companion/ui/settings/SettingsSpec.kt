/*
 * Declares the bot's full settings schema as a static table: seven titled groups, each holding
 * settings with a key, a Russian label and description, a field kind, optional numeric bounds and
 * unit, and a default value kept as a string. The three derived values below are built once from
 * that table: a flat list, a map from key to field, and a map from key to default. effMax at the
 * end returns a field's upper bound. For fee_percentage on the "bybit" venue it returns 1.0
 * instead of the stored 0.1, so a fee such as 0.18 fits within the bound there. All four depend
 * only on SETTING_GROUPS, so a setting added to a group shows up in each of them without further
 * edits.
 */
package com.telbevio.companion.ui.settings

/**
 * Group order, and field order within each group, carry through unchanged into ALL_SETTING_FIELDS.
 * Keys must be unique across all groups because SETTING_FIELD_BY_KEY and SETTING_DEFAULTS index by
 * key. The 36 keys here are all distinct. Bounds are Doubles even for INTEGER fields, e.g.
 * check_interval uses 1.0..3600.0. The TOGGLE fields and the PAIR field set no min, max or unit.
 * Defaults are strings whatever the kind: "0.0" for tab_capital, "1" for check_interval, "true"
 * for toggles. Code reading them must parse by kind. Per its description, tab_capital's default of
 * 0 means using the whole free balance rather than an empty allocation.
 */
val SETTING_GROUPS: List<SettingGroup> = listOf(
    SettingGroup(
        title = "Основное",
        subtitle = "Пара и деньги, которыми бот распоряжается",
        fields = listOf(
            SettingField(
                key = "trading_pair",
                label = "Торговая пара",
                kind = FieldKind.PAIR,
                desc = "Какой монетой торгует эта пара. Список берётся с MEXC. " +
                    "Поменять можно только на остановленной паре.",
                default = "SOL/USDT",
            ),
            SettingField(
                key = "tab_capital",
                label = "Капитал вкладки",
                kind = FieldKind.NUMBER,
                desc = "Сколько USDT отведено этой паре. Бот не выйдет за эту сумму, даже если на счету больше. 0 — работать всем свободным балансом.",
                min = 0.0, max = 1000000.0, unit = "USDT",
                default = "0.0",
            ),
            SettingField(
                key = "check_interval",
                label = "Частота обновления",
                kind = FieldKind.INTEGER,
                desc = "Как часто бот спрашивает у биржи цену. Меньше — быстрее реакция, но больше запросов к бирже.",
                min = 1.0, max = 3600.0, unit = "сек",
                default = "1",
            ),
            SettingField(
                key = "fee_percentage",
                label = "Комиссия биржи",
                kind = FieldKind.NUMBER,
                desc = "Комиссия биржи, которую бот вычитает при расчёте прибыли. У Bybit — 0.18 (бот ставит её сам), у KuCoin — 0.1, у MEXC — 0.05.",
                min = 0.0, max = 0.1, unit = "%",
                default = "0.05",
            ),
        ),
    ),
    SettingGroup(
        title = "Покупки",
        subtitle = "Когда и на сколько докупать при падении",
        fields = listOf(
            SettingField(
                key = "initial_buy_percentage",
                label = "Первоначальная покупка",
                kind = FieldKind.NUMBER,
                desc = "Какую долю СВОБОДНЫХ денег вкладки бот тратит на первую покупку цикла. 0.75 означает 0.75%, а не 75%: от 500 USDT это 3.75.",
                min = 0.01, max = 100.0, unit = "%",
                default = "0.75",
            ),
            SettingField(
                key = "main_buy_step_percentage",
                label = "Увеличение следующей покупки",
                kind = FieldKind.INTEGER,
                desc = "Насколько каждая следующая покупка цикла крупнее предыдущей. 105 — следующая больше прошлой на 105%, то есть вдвое.",
                min = 0.0, max = 1000.0, unit = "%",
                default = "105",
            ),
            SettingField(
                key = "dip_percentage",
                label = "Процент падения для покупки",
                kind = FieldKind.NUMBER,
                desc = "Насколько цена должна упасть от последней покупки, чтобы бот докупил ещё.",
                min = 0.01, max = 50.0, unit = "%",
                default = "0.2",
            ),
            SettingField(
                key = "main_dip_increase_per_buy",
                label = "Увеличение процента падения",
                kind = FieldKind.NUMBER,
                desc = "С каждой покупкой требование к падению растёт на столько: чем глубже цикл, тем дальше следующая покупка.",
                min = 0.0, max = 10.0, unit = "%",
                default = "0.1",
            ),
            SettingField(
                key = "buy_trigger_gap_pct",
                label = "BUY Trigger Gap",
                kind = FieldKind.NUMBER,
                desc = "Насколько цена должна отскочить вверх от дна, чтобы покупка исполнилась. Защита от покупки на ещё падающей цене.",
                min = 0.001, max = 1.0, unit = "%",
                default = "0.001",
            ),
        ),
    ),
    SettingGroup(
        title = "Продажи",
        subtitle = "При какой прибыли закрывать цикл",
        fields = listOf(
            SettingField(
                key = "profit_percentage",
                label = "Прибыль с учётом комиссий",
                kind = FieldKind.NUMBER,
                desc = "Сколько процентов прибыли бот ждёт, прежде чем продать. Комиссии в расчёте уже учтены.",
                min = 0.01, max = 100.0, unit = "%",
                default = "0.3",
            ),
            SettingField(
                key = "trailing_trigger_gap_pct",
                label = "Trailing Trigger Gap",
                kind = FieldKind.NUMBER,
                desc = "Насколько цена должна откатиться вниз от достигнутого пика, чтобы продажа исполнилась. Даёт прибыли подрасти.",
                min = 0.001, max = 1.0, unit = "%",
                default = "0.001",
            ),
            SettingField(
                key = "hybrid_mode_enabled",
                label = "Гибридный режим",
                kind = FieldKind.TOGGLE,
                desc = "После второй покупки шаг между покупками фиксируется в деньгах, а не считается процентом от предыдущей покупки.",
                default = "true",
            ),
        ),
    ),
    SettingGroup(
        title = "Интервальные покупки",
        subtitle = "Докупки по времени, а не только по падению",
        fields = listOf(
            SettingField(
                key = "time_interval_enabled",
                label = "Временные интервалы",
                kind = FieldKind.TOGGLE,
                desc = "Включает второй способ докупки — по времени, а не только по падению цены.",
                default = "true",
            ),
            SettingField(
                key = "time_interval_start_position",
                label = "Начало интервальных покупок",
                kind = FieldKind.INTEGER,
                desc = "С какой по счёту покупки цикла бот переходит на докупку по времени.",
                min = 1.0, max = 100.0,
                default = "8",
            ),
            SettingField(
                key = "time_interval_minutes",
                label = "Таймаут на покупки",
                kind = FieldKind.INTEGER,
                desc = "Сколько бот ждёт между покупками по времени.",
                min = 1.0, max = 10080.0, unit = "мин",
                default = "60",
            ),
            SettingField(
                key = "interval_buy_step_percentage",
                label = "Увеличение следующих покупок",
                kind = FieldKind.INTEGER,
                desc = "Насколько каждая покупка по времени крупнее предыдущей.",
                min = 0.0, max = 1000.0, unit = "%",
                default = "25",
            ),
            SettingField(
                key = "interval_dip_percentage",
                label = "Падение для интервальных покупок",
                kind = FieldKind.INTEGER,
                desc = "Какое падение цены нужно для покупки по времени.",
                min = 0.01, max = 50.0, unit = "%",
                default = "2",
            ),
            SettingField(
                key = "interval_dip_increase_per_buy",
                label = "Увеличение падения интервальных",
                kind = FieldKind.NUMBER,
                desc = "С каждой покупкой по времени требование к падению растёт на столько.",
                min = 0.0, max = 50.0, unit = "%",
                default = "1.75",
            ),
            SettingField(
                key = "emergency_buy_percentage",
                label = "Процент аварийной покупки",
                kind = FieldKind.INTEGER,
                desc = "При падении на столько процентов от последней покупки бот делает аварийную покупку, не дожидаясь обычных условий.",
                min = 0.0, max = 1000.0, unit = "%",
                default = "100",
            ),
        ),
    ),
    SettingGroup(
        title = "Продление тайм-аута",
        subtitle = "Пауза, если цена резко пошла вниз",
        fields = listOf(
            SettingField(
                key = "timeout_extension_threshold",
                label = "Порог продления",
                kind = FieldKind.NUMBER,
                desc = "Если к концу таймаута цена упала на столько, бот не покупает, а продлевает ожидание.",
                min = 0.0, max = 100.0, unit = "%",
                default = "5.0",
            ),
            SettingField(
                key = "timeout_extension_minutes",
                label = "Длительность продления",
                kind = FieldKind.INTEGER,
                desc = "На сколько продлевается ожидание, когда сработал порог продления.",
                min = 0.0, max = 10080.0, unit = "мин",
                default = "60",
            ),
        ),
    ),
    SettingGroup(
        title = "Защиты",
        subtitle = "Когда бот перестаёт покупать",
        fields = listOf(
            SettingField(
                key = "spike_guard_enabled",
                label = "Запрет покупок после роста",
                kind = FieldKind.TOGGLE,
                desc = "Запрещает новые покупки после сильного роста цены: вход на вершине чаще всего убыточен.",
                default = "true",
            ),
            SettingField(
                key = "spike_lookback_hours",
                label = "Окно анализа роста",
                kind = FieldKind.NUMBER,
                desc = "За какой срок назад бот смотрит рост, решая, был ли он сильным.",
                min = 0.1, max = 720.0, unit = "ч",
                default = "24.0",
            ),
            SettingField(
                key = "spike_growth_percent",
                label = "Порог роста за окно",
                kind = FieldKind.NUMBER,
                desc = "Какой рост за это окно бот считает сильным и после которого перестаёт покупать.",
                min = 0.1, max = 1000.0, unit = "%",
                default = "12.0",
            ),
            SettingField(
                key = "spike_drop_percent",
                label = "Падение от пика для разблокировки",
                kind = FieldKind.NUMBER,
                desc = "Насколько цена должна упасть от пика, чтобы покупки снова разрешились.",
                min = 0.1, max = 100.0, unit = "%",
                default = "4.0",
            ),
            SettingField(
                key = "post_sell_lock_enabled",
                label = "Пауза при резком росте",
                kind = FieldKind.TOGGLE,
                desc = "Пауза после продажи, если цена тут же рванула вверх: бот не бросается покупать по новой высокой цене.",
                default = "true",
            ),
            SettingField(
                key = "post_sell_detect_window_sec",
                label = "Окно детекции второй продажи",
                kind = FieldKind.INTEGER,
                desc = "Сколько секунд после продажи бот считает происходящее продолжением той же продажи.",
                min = 1.0, max = 3600.0, unit = "сек",
                default = "10",
            ),
            SettingField(
                key = "post_sell_drop_percent",
                label = "Падение от пика (Post-Sell)",
                kind = FieldKind.NUMBER,
                desc = "Насколько цена должна откатиться от пика, чтобы пауза после продажи закончилась.",
                min = 0.01, max = 100.0, unit = "%",
                default = "0.5",
            ),
            SettingField(
                key = "post_sell_stag_minutes",
                label = "Длительность стагнации",
                kind = FieldKind.INTEGER,
                desc = "Сколько цена должна простоять на месте, чтобы пауза после продажи закончилась по времени.",
                min = 1.0, max = 1440.0, unit = "мин",
                default = "3",
            ),
            SettingField(
                key = "crash_lock_enabled",
                label = "Пауза при резком падении",
                kind = FieldKind.TOGGLE,
                desc = "Пауза при обвале: бот перестаёт докупать, пока падение не остановится.",
                default = "true",
            ),
            SettingField(
                key = "crash_lock_window_sec",
                label = "Окно второй покупки",
                kind = FieldKind.INTEGER,
                desc = "Если две покупки подряд уложились в столько секунд, бот считает это обвалом.",
                min = 1.0, max = 3600.0, unit = "сек",
                default = "5",
            ),
            SettingField(
                key = "crash_lock_rebound_percent",
                label = "Отскок от дна для разблокировки",
                kind = FieldKind.NUMBER,
                desc = "Насколько цена должна отскочить от дна, чтобы покупки после обвала возобновились.",
                min = 0.01, max = 100.0, unit = "%",
                default = "0.1",
            ),
        ),
    ),
    SettingGroup(
        title = "PSC",
        subtitle = "Параллельный цикл — «супер»-сделки со скидкой",
        fields = listOf(
            SettingField(
                key = "psc_feature_enabled",
                label = "PSC включён",
                kind = FieldKind.TOGGLE,
                desc = "Подстраховочный цикл: второй, независимый набор покупок по той же паре. На графике и в сообщениях его сделки — контурные.",
                default = "true",
            ),
            SettingField(
                key = "psc_min_dist_to_sell_pct",
                label = "Минимальная дистанция до продажи",
                kind = FieldKind.NUMBER,
                desc = "Насколько далеко должна стоять цена продажи основного цикла, чтобы подстраховочный имел смысл.",
                min = 0.01, max = 100.0, unit = "%",
                default = "2.0",
            ),
            SettingField(
                key = "psc_stagnation_hours",
                label = "Время застоя",
                kind = FieldKind.NUMBER,
                desc = "Сколько цена должна простоять на месте, прежде чем подстраховочный цикл взведётся.",
                min = 0.1, max = 720.0, unit = "ч",
                default = "24.0",
            ),
            SettingField(
                key = "psc_max_buys",
                label = "Максимум покупок",
                kind = FieldKind.INTEGER,
                desc = "Сколько покупок максимум делает подстраховочный цикл.",
                min = 0.0, max = 100.0,
                default = "7",
            ),
        ),
    ),
)

/**
 * flatMap concatenates each group's fields in declaration order, giving 4 + 5 + 3 + 7 + 2 + 11 + 4
 * = 36 entries, starting with trading_pair and ending with psc_max_buys. Top-level properties in
 * one file are initialised in textual order. This declaration and the two below must therefore
 * stay after SETTING_GROUPS, or they would read it before it is set.
 */
val ALL_SETTING_FIELDS: List<SettingField> =
    SETTING_GROUPS.flatMap { it.fields }

/**
 * associateBy keeps the last field when two share a key, so a duplicated key would silently hide
 * the earlier field rather than fail. With the current unique keys, every one of the 36 fields is
 * reachable. Looking up a key not in the schema returns null from Map.get, so callers have to
 * handle unknown keys themselves.
 */
val SETTING_FIELD_BY_KEY: Map<String, SettingField> =
    ALL_SETTING_FIELDS.associateBy { it.key }

/**
 * Maps each key to its string default, e.g. "fee_percentage" to "0.05" and "spike_guard_enabled"
 * to "true". The map holds exactly one entry per field in ALL_SETTING_FIELDS. The values are the
 * raw strings from the table and are not checked against min or max here. They are also not
 * checked against the effMax bound, so a default that is out of range would pass through
 * unchanged.
 */
val SETTING_DEFAULTS: Map<String, String> =
    ALL_SETTING_FIELDS.associate { it.key to it.default }

// На Bybit комиссия выше обычного предела, поэтому потолок поднят до 1.0
fun SettingField.effMax(): Double? =
    if (key == "fee_percentage" && SettingsVenue.exchange == "bybit") 1.0 else max
