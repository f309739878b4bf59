/*
 * Caches the session list and per-session chart responses as JSON files under
 * cacheDir/screen_cache, encoded with ApiClient.json. The session list is also held in the
 * volatile sessions field. loadSessions returns that field if it is set, otherwise it reads the
 * file and fills the field. Charts live only on disk. Read or parse failures give null, and write
 * or delete failures are ignored. clear empties the field and deletes the directory.
 */
package com.telbevio.companion.data

import android.content.Context
import com.telbevio.companion.data.api.ApiClient
import com.telbevio.companion.data.api.ChartResponseDto
import com.telbevio.companion.data.api.SessionCardDto
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * Кэш данных экранов.
 *
 * Держим кэш в двух ярусах: в памяти процесса (список сессий) и на диске
 * в каталоге кэша приложения. Ошибки ввода-вывода и разбора игнорируются.
 */
object ScreenCache {

    /** Кэш списка сессий в памяти процесса. */
    @Volatile var sessions: List<SessionCardDto>? = null
        /**
         * Only saveSessions, loadSessions and clear change the field.
         */
        private set

    /**
     * mkdirs on every call recreates the directory after clear has deleted it. Its result is
     * ignored.
     */
    private fun dir(context: Context): File =
        File(context.cacheDir, "screen_cache").apply { mkdirs() }

    /** Безопасное имя файла из id. */
    private fun safe(id: String): String =
        id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(64)

    // ── Список сессий ─────────────────────────────────────────────────

    fun loadSessions(context: Context): List<SessionCardDto>? {
        // The memory copy wins, so the file is not read again until clear resets the field.
        sessions?.let { return it }
        return runCatching {
            val f = File(dir(context), "sessions.json")
            // A missing file gives null and leaves sessions unset, so the next call checks the
            // disk again.
            if (!f.exists()) null
            else ApiClient.json.decodeFromString(
                ListSerializer(SessionCardDto.serializer()), f.readText(),
            )
        }.getOrNull()?.also { sessions = it }
    }

    fun saveSessions(context: Context, list: List<SessionCardDto>) {
        // The field is set before the write, so this process sees the new list even if writing the
        // file fails.
        sessions = list
        runCatching {
            File(dir(context), "sessions.json").writeText(
                ApiClient.json.encodeToString(ListSerializer(SessionCardDto.serializer()), list),
            )
        }
    }

    // ── График сессии ─────────────────────────────────────────────────

    fun loadChart(context: Context, sessionId: String): ChartResponseDto? = runCatching {
        // safe keeps only letters, digits, '-' and '_' and cuts the id to 64 characters, so
        // "a/b.c" becomes "abc". Ids that differ only in removed characters share one file.
        val f = File(dir(context), "chart_${safe(sessionId)}.json")
        if (!f.exists()) null
        else ApiClient.json.decodeFromString(ChartResponseDto.serializer(), f.readText())
    }.getOrNull()

    fun saveChart(context: Context, sessionId: String, dto: ChartResponseDto) {
        runCatching {
            File(dir(context), "chart_${safe(sessionId)}.json").writeText(
                ApiClient.json.encodeToString(ChartResponseDto.serializer(), dto),
            )
        }
    }

    /** Стереть всё: память и файлы. */
    fun clear(context: Context) {
        sessions = null
        // This deletes the directory itself, and dir creates it again on the next load or save.
        runCatching { dir(context).deleteRecursively() }
    }
}
