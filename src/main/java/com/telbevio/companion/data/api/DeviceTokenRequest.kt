/*
 * Serializable body carrying fcm_token, with platform defaulting to "android" unless given.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenRequest(
    val fcm_token: String,
    val platform: String = "android",
)
