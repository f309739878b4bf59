package com.telbevio.companion.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PortfolioViewModel(private val botRepo: BotRepository) : ViewModel() {
    private val _state = MutableStateFlow(PortfolioUiState())
    val state: StateFlow<PortfolioUiState> = _state

    /**
     * Picking the current window again does nothing; a new window reloads with the spinner shown.
     */
    fun setWindow(window: String) { if (window == _state.value.window) return; _state.value = _state.value.copy(window = window); refresh(showSpinner = true) }

    /**
     * A silent refresh keeps the current error and spinner state until the result arrives.
     */
    fun refresh(showSpinner: Boolean = false) {
        viewModelScope.launch {
            if (showSpinner) _state.value = _state.value.copy(loading = true, error = null)
            val window = _state.value.window
            val r = botRepo.portfolio(window)
            // A reply for a window that is no longer chosen is dropped; the newer request answers.
            if (window != _state.value.window) return@launch
            // firstLoadDone becomes true on success and on error alike, so it marks a finished attempt.
            _state.value = when (r) {
                is ApiResult.Success -> _state.value.copy(loading = false, data = r.data, error = null, firstLoadDone = true)
                // On error the previously loaded portfolio is kept
                is ApiResult.Error -> _state.value.copy(loading = false, error = r.message, firstLoadDone = true)
            }
        }
    }

    class Factory(private val botRepo: BotRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PortfolioViewModel(botRepo) as T
    }
}
