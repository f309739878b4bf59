/*
 * Holds a login, a whole number of days and a reason as one serializable value.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminDaysRequest(val login: String, val days: Int, val reason: String)
