/*
 * Holds the registration form in Compose state: login, password, an optional Binance key pair and
 * a required Bybit key pair. submit checks the fields in a fixed order: login and password, then
 * Bybit, then Binance. It stops at the first failure with an Error message. Otherwise it launches
 * a coroutine that sends a RegisterRequest through AuthRepository.register and maps the result
 * onto RegisterState. resetError and the nested Factory work the same way as in the login model.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.AuthRepository
import com.telbevio.companion.data.api.RegisterRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(private val authRepo: AuthRepository) : ViewModel() {

    /**
     * Compose state backs every field so the screen recomposes on change; the properties below
     * only wrap it.
     */
    private val loginState = mutableStateOf("")
    private val passwordState = mutableStateOf("")
    // Binance — опционально.
    private val apiKeyState = mutableStateOf("")
    private val apiSecretState = mutableStateOf("")
    // Bybit — обязательное, и ключ, и secret.
    private val bybitApiKeyState = mutableStateOf("")
    private val bybitSecretState = mutableStateOf("")

    /**
     * Only this class writes the mutable flow; the screen observes the read-only state.
     */
    private val _state = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val state: StateFlow<RegisterState> = _state

    var login: String
        get() = loginState.value
        set(value) { loginState.value = value }

    var password: String
        get() = passwordState.value
        set(value) { passwordState.value = value }

    var apiKey: String
        get() = apiKeyState.value
        set(value) { apiKeyState.value = value }

    var apiSecret: String
        get() = apiSecretState.value
        set(value) { apiSecretState.value = value }

    var bybitApiKey: String
        get() = bybitApiKeyState.value
        set(value) { bybitApiKeyState.value = value }

    var bybitSecret: String
        get() = bybitSecretState.value
        set(value) { bybitSecretState.value = value }

    fun submit() {
        // Whitespace-only input counts as empty here, as it does for the key checks below.
        if (login.isBlank() || password.isBlank()) {
            _state.value = RegisterState.Error("Заполни логин и пароль")
            return
        }
        // Bybit is checked before Binance, so if both pairs are incomplete the user sees only the
        // Bybit message.
        if (bybitApiKey.isBlank() || bybitSecret.isBlank()) {
            _state.value = RegisterState.Error("Заполни ключ Bybit: API Key и API Secret")
            return
        }
        // Binance не обязателен, но если заполнен — обе части.
        if (apiKey.isBlank() != apiSecret.isBlank()) {
            // The comparison is true only when exactly one part is blank; for example, key "abc"
            // with an empty secret fails, while both empty or both filled passes.
            _state.value = RegisterState.Error("Binance: заполни и Key, и Secret, либо оставь оба пустыми")
            return
        }
        viewModelScope.launch {
            // Loading is set inside the coroutine, after all local checks have passed.
            _state.value = RegisterState.Loading
            // Every key field is trimmed but the password is not. An unused Binance pair is sent
            // as two empty strings.
            val req = RegisterRequest(
                login = login.trim(),
                password = password,
                api_key = apiKey.trim(),
                api_secret = apiSecret.trim(),
                bybit_api_key = bybitApiKey.trim(),
                bybit_api_secret = bybitSecret.trim(),
            )
            // Success carries no data here, and an Error keeps the repository's message.
            _state.value = when (val r = authRepo.register(req)) {
                is ApiResult.Success -> RegisterState.Success
                is ApiResult.Error -> RegisterState.Error(r.message)
            }
        }
    }

    fun resetError() {
        // Only an Error is cleared; Loading and Success stay unchanged.
        if (_state.value is RegisterState.Error) _state.value = RegisterState.Idle
    }

    // Простая фабрика ViewModel.
    class Factory(private val authRepo: AuthRepository) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because modelClass is ignored and a RegisterViewModel is always
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RegisterViewModel(authRepo) as T
    }
}
