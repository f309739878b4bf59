package com.telbevio.companion.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.MessagesCache
import com.telbevio.companion.ui.state.UnreadStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** VM pentru ecranul „Mesaje (botului)" — lista de notificări ale botului. */
class MessagesViewModel(
    private val botRepo: BotRepository,
    private val cache: MessagesCache,
) : ViewModel() {

    private val _state = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = _state

    init {
        // Restore din cache disk înainte de prima fetch rețea — randare
        // instant. Refresh-ul rețelei îl înlocuiește în silență.
        viewModelScope.launch {
            val cached = cache.load()
            // Nu suprascrie un refresh care a terminat între init și launch.
            if (cached.isNotEmpty() && _state.value.items.isEmpty()) {
                _state.value = _state.value.copy(items = cached)
            }
        }
    }

    /** `showSpinner = false` — refresh în fundal (lista din cache rămâne
     * vizibilă cât se execută refresh-ul rețelei). */
    fun refresh(showSpinner: Boolean = true) {
        viewModelScope.launch {
            // Spinner DOAR când ecranul e gol. Refresh cu lista deja
            // afișată → fără loading header.
            if (showSpinner && _state.value.items.isEmpty()) {
                _state.value = _state.value.copy(loading = true, error = null)
            }
            // Sesiunile: eșec = se păstrează ce era.
            val pairs = (botRepo.sessions() as? ApiResult.Success)?.data
                ?: _state.value.pairs
            // Sessions are fetched first; their result is applied in both branches, so a
            // notifications failure still updates pairs.
            when (val r = botRepo.notifications(limit = 200)) {
                is ApiResult.Success -> {
                    // A fresh state rather than a copy, so a previous error is cleared on success.
                    _state.value = MessagesUiState(
                        loading = false,
                        items = r.data,
                        firstLoadDone = true,
                        pairs = pairs,
                    )
                    // Fiecare refresh reușit actualizează și cache-ul disk.
                    cache.save(r.data)
                }
                is ApiResult.Error -> {
                    _state.value = _state.value.copy(
                        loading = false,
                        // Eroarea o arăt doar dacă nu există deloc date —
                        // altfel nu înlocuim lista cu eroarea.
                        error = if (_state.value.items.isEmpty()) r.message else null,
                        firstLoadDone = true,
                        pairs = pairs,
                    )
                }
            }
        }
    }

    /** Marchează TOATE notificările necitite ca citite pe server. */
    fun markAllRead() {
        // Runs before the empty check, so the badge clears even when nothing in the local list is
        // unread.
        UnreadStore.clear() // optimist: bulina de unread dispare imediat
        // Ids are collected synchronously at tap time, before the coroutine starts, so later list
        // changes do not alter what is sent.
        val unread = _state.value.items.filter { !it.read }.map { it.id }
        if (unread.isEmpty()) return
        viewModelScope.launch {
            when (botRepo.markRead(unread)) {
                is ApiResult.Success -> {
                    // Every item in the current list is set read, not only the ids sent, matching
                    // the server-wide mark-all.
                    val updated = _state.value.items.map { it.copy(read = true) }
                    _state.value = _state.value.copy(items = updated)
                    // Cache-ul la ultima stare → re-deschisă fără rețea e citită.
                    cache.save(updated)
                    UnreadStore.set(0) // backend scris toate → 0 necitite
                }
                // Eșec: lista rămâne neschimbată.
                is ApiResult.Error -> {}
            }
        }
    }

    /** Marchează ca citite notificările NUMAI ale sesiunii `key` (comparată
     * cu `pair`, null = ""), nu pe toate. */
    fun markPairRead(key: String?) {
        // A null pair and a null or empty key compare equal, so both mean the same session.
        val unread = _state.value.items
            .filter { !it.read && (it.pair ?: "") == (key ?: "") }
            .map { it.id }
        if (unread.isEmpty()) return
        viewModelScope.launch {
            when (botRepo.markRead(unread)) {
                is ApiResult.Success -> {
                    // A set keeps the lookup below constant per item across the whole list.
                    val ids = unread.toHashSet()
                    val updated = _state.value.items.map {
                        if (it.id in ids) it.copy(read = true) else it
                    }
                    _state.value = _state.value.copy(items = updated)
                    cache.save(updated) // disk = ultima stare
                    // Recounted from the list, so unread items of other sessions keep the badge
                    // above zero.
                    UnreadStore.set(updated.count { !it.read })
                }
                is ApiResult.Error -> {}
            }
        }
    }

    class Factory(
        private val botRepo: BotRepository,
        private val cache: MessagesCache,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored; this factory only ever builds MessagesViewModel.
            return MessagesViewModel(botRepo, cache) as T
        }
    }
}
