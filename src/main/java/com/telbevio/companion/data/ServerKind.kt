package com.telbevio.companion.data

/** Вариант подключения к серверу. */
enum class ServerKind {
    HOSTED,
    DESKTOP,
    TUNNEL,
    /**
     * Any address that matches none of the built-in URLs.
     */
    CUSTOM,
}
