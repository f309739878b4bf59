/*
 * Serializable JSON body with one mexc_email field, sent by setMexcEmail.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MexcEmailRequest(
    val mexc_email: String,
)
