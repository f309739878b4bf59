package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Версия приложения на сервере и ссылка на APK; missing keys decode as empty strings.
 */
@Serializable
data class AppVersionResponse(
    val version: String = "",
    val url: String = "",
)
