package com.telbevio.companion.ui.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.ScreenCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** How many consecutive network misses before we treat it as genuine offline. */
private const val OFFLINE_AFTER_MISSES = 2

/**
 * Holds the live sessions / bot status. Backed by ScreenCache's in-memory cache, so
 * switching to this tab after another shows the last-known data instantly.
 */
class HomeViewModel(
    private val botRepo: BotRepository,
    private val appContext: Context? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(
        // Warm the initial state from the in-memory cache so the first frame has data
        // even before init runs (e.g. after a tab re-entry with a recreated VM).
        ScreenCache.sessions?.let {
            // Cached sessions count as a finished first load, so no spinner shows.
            HomeUiState(firstLoadDone = true, sessions = it)
        } ?: HomeUiState()
    )
    val state: StateFlow<HomeUiState> = _state

    private var refreshJob: Job? = null

    init {
        // Cold start: restore the last good sessions from disk while the first request is
        // still in flight, so the Offline/spinner state never shows on relaunch.
        if (ScreenCache.sessions == null && appContext != null) {
            viewModelScope.launch {
                val disk = withContext(Dispatchers.IO) { ScreenCache.loadSessions(appContext) }
                // Disk read may finish after the first network result; firstLoadDone then blocks
                // the older disk copy from overwriting fresher data.
                if (disk != null && !_state.value.firstLoadDone) {
                    _state.value = _state.value.copy(
                        firstLoadDone = true,
                        sessions = disk,
                    )
                }
            }
        }
    }

    /**
     * Fetch the sessions.
     *
     * [showSpinner] = true shows the spinner and clears the error while loading. A network
     * miss never clears data and never shows an error; Offline is only shown after
     * [OFFLINE_AFTER_MISSES] misses in a row. Skipped while a previous refresh is still running.
     */
    fun refresh(showSpinner: Boolean = true) {
        // A call while a refresh runs is dropped, even with showSpinner, so two fetches never race
        // on missedInARow or the shown sessions.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            if (showSpinner) _state.value = _state.value.copy(loading = true, error = null)

            when (val r = botRepo.sessions()) {
                is ApiResult.Success -> {
                    // Good response: update content, clear error / offline / miss-count.
                    // This works from EITHER an initial or a background refresh.
                    _state.value = HomeUiState(
                        loading = false, sessions = r.data,
                        error = null, firstLoadDone = true, offline = false, missedInARow = 0,
                        lastOkAt = System.currentTimeMillis(),
                    )
                    // Persist this fresh data for the next cold start.
                    if (appContext != null) withContext(Dispatchers.IO) {
                        // Saved after the state update, so the UI never waits on disk. The save
                        // still runs inside refreshJob, so new refreshes are skipped until it
                        // ends.
                        ScreenCache.saveSessions(appContext, r.data)
                    }
                }
                is ApiResult.Error -> {
                    val current = _state.value
                    // An httpCode of 0 is the only case counted as a network miss; every other
                    // code shows the message.
                    if (r.httpCode == 0) {
                        // Network miss. Stay silent unless it's already the 2nd+ in a row,
                        // and NEVER clear existing sessions data. No error text either way.
                        val n = current.missedInARow + 1
                        // With OFFLINE_AFTER_MISSES = 2, the first miss gives n = 1 and stays
                        // online; the second gives n = 2 and sets offline. Any success or HTTP
                        // error resets the count to 0.
                        _state.value = current.copy(
                            loading = false,
                            missedInARow = n,
                            error = null,
                            offline = n >= OFFLINE_AFTER_MISSES,
                            firstLoadDone = true,
                        )
                    } else {
                        // A real backend/HTTP error. Keep content; clear any offline
                        // banner; surface the message.
                        _state.value = current.copy(
                            loading = false,
                            error = r.message,
                            missedInARow = 0,
                            offline = false,
                            firstLoadDone = true,
                        )
                    }
                }
            }
        }
    }

    class Factory(
        private val botRepo: BotRepository,
        private val appContext: Context? = null,
    ) : ViewModelProvider.Factory {
        /**
         * Always returns a HomeViewModel, whatever modelClass is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(botRepo, appContext) as T
    }
}
