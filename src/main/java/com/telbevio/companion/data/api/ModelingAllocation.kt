/*
 * Serializable holder for one string value named realized.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Serializes as an object whose single key is "realized".
 */
@Serializable
data class ModelingAllocation(val realized: String)
