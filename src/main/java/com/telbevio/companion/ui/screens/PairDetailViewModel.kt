package com.telbevio.companion.ui.screens

/**
 * Delay between command status checks, in milliseconds.
 */
private const val COMMAND_POLL_MS = 2_000L
private const val COMMAND_WAIT_TRIES = 20 // 20 × 2 s = 40 s
