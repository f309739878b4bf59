/*
 * Bundles one help section's icon, title, summary and ordered list of content blocks.
 */
package com.telbevio.companion.ui.help

data class HelpSection(val icon: String, val title: String, val summary: String, val blocks: List<Block>)
