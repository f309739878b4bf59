package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to false or zero.
 */
@Serializable
data class SupportUnreadDto(
    val is_admin: Boolean = false,
    val unread: Int = 0,
)
