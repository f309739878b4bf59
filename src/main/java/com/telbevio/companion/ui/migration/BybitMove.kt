package com.telbevio.companion.ui.migration

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telbevio.companion.data.api.ExchangesDto

/**
 * Состояние мануала переезда на Bybit: видимость шторки, режим показа страниц
 * и маркер скачанного приложения (хранится в SharedPreferences).
 */
object BybitMove {
    /** Уже показали за текущий запуск приложения. */
    var shownThisLaunch = false
    /** Видимость шторки. Не сохраняется между запусками. */
    var open by mutableStateOf(false)
    /** true → показать все страницы; false → только нужные по состоянию ключа. */
    var showAll by mutableStateOf(false)
    /** Юзер уже скачал приложение (маркер сохраняется между запусками). */
    var downloaded by mutableStateOf(false)

    fun load(ctx: Context) {
        // Stays false when the marker was never stored.
        downloaded = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_DOWNLOADED, false)
    }

    fun markDownloaded(ctx: Context) {
        // The state flag is set first; apply() writes to disk asynchronously.
        downloaded = true
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_DOWNLOADED, true).apply()
    }

    /** Ключ биржи рабочий: задан и (если проверен) проходит проверку. Без проверки, но с
     *  ключом — считаем рабочим. */
    fun keyOk(ex: ExchangesDto?): Boolean {
        val b = ex?.bybit ?: return false
        // A null check counts as passing; only an explicit ok = false rejects a key that is set.
        return b.keys_set && b.check?.ok != false
    }

    /** Мануал нужен: биржа Bybit есть в данных, а ключа ещё нет или он неверный. */
    fun needed(ex: ExchangesDto?): Boolean = ex?.bybit != null && !keyOk(ex)

    /** Набор страниц под режим: all → все; ключ рабочий → ничего; скачан → только ключи;
     *  иначе → весь мануал. */
    internal fun pages(ex: ExchangesDto?, all: Boolean, downloaded: Boolean): List<MovePageId> = when {
        // Order matters: all overrides a working key, and a working key overrides downloaded.
        all -> MovePageId.values().toList()
        keyOk(ex) -> emptyList()   // ключ уже стоит → страниц нет
        downloaded -> listOf(MovePageId.KEYS)   // приложение уже скачано → только шаг с ключами
        else -> MovePageId.values().toList()    // иначе → весь мануал
    }

    /** Открыть шторку полным мануалом (все страницы). */
    fun openAll() { showAll = true; open = true }

    /** Открыть шторку только с нужными страницами. */
    fun openNeeded() { showAll = false; open = true }

    /**
     * Renaming these keys loses the saved download marker.
     */
    private const val PREFS = "bybit_move"
    private const val K_DOWNLOADED = "app_downloaded"
}
