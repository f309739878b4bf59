/*
 * Maps an IOException to a Russian user-facing message that names the server host. Checks run in
 * order, so a message containing CLEARTEXT wins over the exception type. The typed checks for
 * unknown host, timeout and SSL come before the text matches on the message. Anything else falls
 * through to a generic line with up to 120 characters of the raw text.
 */
package com.telbevio.companion.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * Turns a raw transport error into one readable, actionable message.
 */
fun describeNetworkError(e: IOException, baseUrl: String): String {
    val host = baseUrl.removePrefix("https://").removePrefix("http://").removeSuffix("/")
    // A null message becomes empty, so the contains checks and take(120) need no null handling.
    val raw = e.message.orEmpty()
    return when {
        // Plain http refused by the system's cleartext policy.
        raw.contains("CLEARTEXT", ignoreCase = true) ->
            "Android заблокировал незашифрованное соединение с $host. " +
                "Это ограничение системы, а не сервера."
        e is UnknownHostException ->
            "Не удалось найти $host. Проверьте адрес сервера и то, что телефон " +
                "в той же сети."
        e is SocketTimeoutException ->
            "Сервер $host не ответил вовремя. Если это облачный сервер, он мог уснуть — " +
                "попробуйте ещё раз через полминуты."
        e is SSLException ->
            "Ошибка защищённого соединения с $host. Для адреса в домашней сети " +
                "нужен http, а не https."
        raw.contains("ECONNREFUSED", ignoreCase = true) ||
            raw.contains("Connection refused", ignoreCase = true) ->
            "Сервер $host отказал в подключении — похоже, он не запущен " +
                "или слушает другой порт."
        raw.contains("ENETUNREACH", ignoreCase = true) ||
            raw.contains("Network is unreachable", ignoreCase = true) ->
            "Сеть недоступна. Телефон должен быть в той же сети, что и сервер."
        else ->
            "Нет связи с $host. ${raw.take(120)}"
    }
}
