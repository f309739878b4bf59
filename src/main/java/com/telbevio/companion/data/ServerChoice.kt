/*
 * Defines the fixed server connection options and maps any address back to one of them. kindOf
 * normalizes the input and compares it with each option's already-normalized url; titleOf builds
 * on that, and unmatched addresses become CUSTOM.
 */
package com.telbevio.companion.data

/**
 * Зашитые варианты подключения к серверу.
 */
object ServerChoice {
    val hosted = ServerOption(
        kind = ServerKind.HOSTED,
        title = "На сервере",
        subtitle = "Ставить ничего не нужно — бот уже работает круглосуточно",
        url = ServerAddress.normalize("https://companion-host.example/"),
    )
    val desktop = ServerOption(
        kind = ServerKind.DESKTOP,
        title = "На компьютере",
        subtitle = "Старая схема: бота надо скачать и держать компьютер включённым",
        url = ServerAddress.normalize("https://desktop-site.example/"),
    )
    val tunnel = ServerOption(
        kind = ServerKind.TUNNEL,
        title = "Через туннель",
        subtitle = "Напрямую, мимо публичного входа. Нужен включённый Tailscale",
        url = ServerAddress.normalize("http://companion-host.example/"),
    )

    /**
     * The tunnel option is left out of this list, so kindOf recognizes it but it is not offered as
     * a preset.
     */
    val presets = listOf(hosted, desktop)

    fun kindOf(url: String): ServerKind {
        val norm = ServerAddress.normalize(url)
        // Branches are tried in order, so if two option urls normalize to the same string, the
        // earlier kind wins.
        return when (norm) {
            hosted.url -> ServerKind.HOSTED
            tunnel.url -> ServerKind.TUNNEL
            desktop.url -> ServerKind.DESKTOP
            else -> ServerKind.CUSTOM
        }
    }

    /** Человекочитаемое название сервера по адресу. */
    fun titleOf(url: String): String = when (kindOf(url)) {
        ServerKind.HOSTED -> hosted.title
        ServerKind.TUNNEL -> tunnel.title
        ServerKind.DESKTOP -> desktop.title
        ServerKind.CUSTOM -> "Свой адрес"
    }
}
