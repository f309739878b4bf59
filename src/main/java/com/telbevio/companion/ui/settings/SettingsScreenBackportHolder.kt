package com.telbevio.companion.ui.settings

/**
 * Declares no members or state, so only its type name is available.
 */
class SettingsScreenBackportHolder
