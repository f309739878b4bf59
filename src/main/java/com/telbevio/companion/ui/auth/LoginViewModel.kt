/*
 * Holds the login form's fields in Compose state and publishes the result of a sign-in attempt as
 * a StateFlow of LoginState. The screen reads and writes login, password and rememberMe, and may
 * call prefill to fill them from SavedCredentials. It then calls submit, which checks the fields
 * locally and then launches a coroutine. That coroutine sets Loading and then Success or Error,
 * based on AuthRepository.login. resetError turns an Error back into Idle, and the nested Factory
 * builds the model with its repository.
 */
package com.telbevio.companion.ui.auth

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.AuthRepository
import com.telbevio.companion.data.SavedCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Логика логина. Состояние пишется в [state] — экран (Compose) его рисует. */
class LoginViewModel(private val authRepo: AuthRepository) : ViewModel() {

    /**
     * Each field is backed by mutableStateOf so the screen recomposes when it changes; the public
     * properties below only wrap these values.
     */
    private val loginState = mutableStateOf("")
    private val passwordState = mutableStateOf("")
    /** Запоминать логин/пароль на устройстве — по умолчанию включено. */
    private val rememberMeState = mutableStateOf(true)

    /**
     * Only this class writes the mutable flow; the screen observes the read-only state.
     */
    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state

    var login: String
        get() = loginState.value
        set(value) { loginState.value = value }

    var password: String
        get() = passwordState.value
        set(value) { passwordState.value = value }

    var rememberMe: Boolean
        get() = rememberMeState.value
        set(value) { rememberMeState.value = value }

    /** Подставить сохранённые логин и пароль из [SavedCredentials], если логин ещё пуст. */
    fun prefill(context: Context) {
        // Stops if a login was already typed, so a later call does not overwrite user input.
        if (login.isNotBlank()) return
        if (!SavedCredentials.isEnabled(context)) return
        rememberMe = true
        login = SavedCredentials.savedLogin(context)
        // The password is the second element of the loaded pair, or an empty string when load
        // returns null.
        password = SavedCredentials.load(context)?.second.orEmpty()
    }

    fun submit(context: Context) {
        // Whitespace-only input such as "  " counts as empty; no coroutine starts and the state
        // goes straight to Error.
        if (login.isBlank() || password.isBlank()) {
            _state.value = LoginState.Error("Заполни логин и пароль")
            return
        }
        // This runs before the request is launched, so it happens even when the login then fails.
        if (!rememberMe) SavedCredentials.forget(context)
        viewModelScope.launch {
            _state.value = LoginState.Loading
            // The login is trimmed but the password is sent exactly as typed.
            _state.value = when (val r = authRepo.login(login.trim(), password, context, rememberMe)) {
                is ApiResult.Success -> LoginState.Success
                is ApiResult.Error -> LoginState.Error(r.message)
            }
        }
    }

    fun resetError() {
        // Only an Error is cleared; Loading and Success stay unchanged.
        if (_state.value is LoginState.Error) _state.value = LoginState.Idle
    }

    // Простая фабрика ViewModel.
    class Factory(private val authRepo: AuthRepository) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because modelClass is ignored and a LoginViewModel is always
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(authRepo) as T
    }
}
