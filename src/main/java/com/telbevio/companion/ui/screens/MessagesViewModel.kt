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

/** VM экрана «Сообщения» (бота) — список уведомлений бота. */
class MessagesViewModel(
    private val botRepo: BotRepository,
    private val cache: MessagesCache,
) : ViewModel() {

    private val _state = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = _state

    init {
        // Восстанавливаем из дискового кэша до первого сетевого запроса — показ
        // сразу. Сетевое обновление молча его заменяет.
        viewModelScope.launch {
            val cached = cache.load()
            // Не затираем обновление, завершившееся между init и launch.
            if (cached.isNotEmpty() && _state.value.items.isEmpty()) {
                _state.value = _state.value.copy(items = cached)
            }
        }
    }

    /** `showSpinner = false` — обновление в фоне (список из кэша остаётся
     * видимым, пока идёт сетевое обновление). */
    fun refresh(showSpinner: Boolean = true) {
        viewModelScope.launch {
            // Спиннер ТОЛЬКО на пустом экране. Обновление при уже показанном
            // списке → без заголовка загрузки.
            if (showSpinner && _state.value.items.isEmpty()) {
                _state.value = _state.value.copy(loading = true, error = null)
            }
            // Сессии: при ошибке остаётся то, что было.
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
                    // Каждое удачное обновление обновляет и дисковый кэш.
                    cache.save(r.data)
                }
                is ApiResult.Error -> {
                    _state.value = _state.value.copy(
                        loading = false,
                        // Ошибку показываем, только если данных нет совсем —
                        // иначе не заменяем список ошибкой.
                        error = if (_state.value.items.isEmpty()) r.message else null,
                        firstLoadDone = true,
                        pairs = pairs,
                    )
                }
            }
        }
    }

    /** Отмечает ВСЕ непрочитанные уведомления прочитанными на сервере. */
    fun markAllRead() {
        // Runs before the empty check, so the badge clears even when nothing in the local list is
        // unread.
        UnreadStore.clear() // оптимистично: точка непрочитанного гаснет сразу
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
                    // Кэш в последнем состоянии → лента, открытая снова без сети, прочитана.
                    cache.save(updated)
                    UnreadStore.set(0) // бэкенд отметил все → 0 непрочитанных
                }
                // Ошибка: список не меняется.
                is ApiResult.Error -> {}
            }
        }
    }

    /** Отмечает прочитанными уведомления ТОЛЬКО сессии `key` (сравнивается
     * с `pair`, null = ""), а не все. */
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
                    cache.save(updated) // диск = последнее состояние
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
