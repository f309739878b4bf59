package com.telbevio.companion.ui.nav

/** Состояние тихого перелогина. */
private enum class SilentRelogin { IDLE, RUNNING, FAILED }
