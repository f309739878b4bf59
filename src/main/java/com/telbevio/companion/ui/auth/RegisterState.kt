/*
 * Registration screen states: idle, request running, done, or failed with a message.
 */
package com.telbevio.companion.ui.auth

sealed class RegisterState {
    object Idle : RegisterState()
    object Loading : RegisterState()
    object Success : RegisterState()
    data class Error(val message: String) : RegisterState()
}
