/*
 * One selectable server connection: its kind, display texts and address.
 */
package com.telbevio.companion.data

data class ServerOption(
    val kind: ServerKind,
    val title: String,
    val subtitle: String,
    val url: String,
)
