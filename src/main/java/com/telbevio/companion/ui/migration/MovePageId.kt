/*
 * Declares three internal page identifiers: GONE, APP and KEYS.
 */
package com.telbevio.companion.ui.migration

internal enum class MovePageId { GONE, APP, KEYS }
