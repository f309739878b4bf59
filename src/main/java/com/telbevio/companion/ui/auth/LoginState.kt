/*
 * Login states: idle, loading, success, or an error that carries its message.
 */
package com.telbevio.companion.ui.auth

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    data class Error(val message: String) : LoginState()
}
