/*
 * Drives the support chat screen. load asks the server whether the user is an admin, then fills
 * either the dialog list or the user's own thread; an admin opens one login's thread with open and
 * leaves it with backToList. Every method publishes by replacing one SupportState in a StateFlow
 * with a copy. Network calls run in viewModelScope and turn failures into short texts via
 * describe. Sending, editing and deleting refresh the thread afterwards, and attachments are
 * uploaded first, kept in pending and sent by id with the next message.
 */
package com.telbevio.companion.ui.support

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.TelbeVioApp
import com.telbevio.companion.data.api.SupportEditRequest
import com.telbevio.companion.data.api.SupportMessageDto
import com.telbevio.companion.data.api.SupportSendRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Чат поддержки: admin видит список диалогов или чат одного пользователя;
 *  обычный пользователь — свой чат. */
class SupportViewModel(private val context: Context) : ViewModel() {
    /**
     * Single source of UI state; each update copies the current value, so fields not named in copy
     * keep their values.
     */
    private val _state = MutableStateFlow(SupportState())
    val state: StateFlow<SupportState> = _state
    /**
     * Resolved from the application on every access, so the context must belong to TelbeVioApp or
     * the cast throws.
     */
    private val api get() = (context.applicationContext as TelbeVioApp).api

    /**
     * The admin flag comes from the unread-count response's is_admin; the thread is not touched
     * for an admin, and any failure lands in error.
     */
    fun load() {
        viewModelScope.launch {
            try {
                val u = api.supportUnread()
                _state.value = _state.value.copy(isAdmin = u.is_admin, error = null)
                if (u.is_admin) {
                    val users = api.supportUsers()
                    _state.value = _state.value.copy(users = users)
                } else {
                    val thread = api.supportThread()
                    _state.value = _state.value.copy(thread = thread)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = describe(e))
            }
        }
    }

    fun open(login: String) {
        viewModelScope.launch {
            // openedLogin and thread are set together only on success, so a failed open leaves the
            // previous screen as it was.
            try { api.supportThread(login).let { thread -> _state.value = _state.value.copy(openedLogin = login, thread = thread, error = null) } }
            catch (e: Exception) { _state.value = _state.value.copy(error = describe(e)) }
        }
    }

    fun backToList() {
        // Clearing openedLogin first makes later sends go without to_login and refreshes fetch the
        // user's own thread.
        _state.value = _state.value.copy(openedLogin = null, thread = emptyList())
        load()
    }

    fun setDraft(text: String) { _state.value = _state.value.copy(draft = text) }

    fun send() {
        val s = _state.value
        // The guard blocks a second send while one is in flight; s is a snapshot taken before the
        // coroutine starts.
        if (s.sending) return
        val text = s.draft.trim()
        // Empty text is allowed when files are pending: a draft of "  " with one upload sends text
        // "" and that file's id.
        if (text.isEmpty() && s.pending.isEmpty()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, message = null)
            try {
                val editing = s.editingId
                if (editing != null) {
                    // In edit mode only the new text goes to the server.
                    api.supportEdit(editing, SupportEditRequest(text = text))
                } else {
                    api.supportSend(SupportSendRequest(text = text, file_ids = s.pending.map { it.id }, to_login = s.openedLogin))
                }
                // Reset only after the server accepts. On failure, the draft and attachments stay
                // for a retry.
                // Only the attachments sent here go; one uploaded while sending waits for the next.
                _state.value = _state.value.copy(draft = "", pending = _state.value.pending - s.pending.toSet(), sending = false, editingId = null)
                // Refresh failures are swallowed, so a successful send is never reported as an
                // error.
                refreshThread()
            } catch (e: Exception) {
                // Action failures go to message, while load and open failures use error.
                _state.value = _state.value.copy(sending = false, message = describe(e))
            }
        }
    }

    fun startEdit(m: SupportMessageDto) {
        // Replaces whatever draft was being typed with the message's text.
        _state.value = _state.value.copy(draft = m.text, editingId = m.id)
    }

    fun cancelEdit() {
        _state.value = _state.value.copy(draft = "", editingId = null)
    }

    /**
     * Each call starts its own refresh; overlapping calls are not merged.
     */
    fun poll() {
        viewModelScope.launch { refreshThread() }
    }

    /** Зажатие сообщения: есть текст — открыть редактирование,
     *  пусто (файл) — спросить об удалении. */
    fun longPress(m: SupportMessageDto) {
        // Whitespace-only text counts as blank, so such a message is offered for deletion rather
        // than editing.
        if (m.text.isNotBlank()) {
            _state.value = _state.value.copy(draft = m.text, editingId = m.id)
        } else {
            _state.value = _state.value.copy(deleteId = m.id)
        }
    }

    fun askDelete(id: Int) { _state.value = _state.value.copy(deleteId = id) }
    fun cancelDelete() { _state.value = _state.value.copy(deleteId = null) }

    fun deleteConfirmed(id: Int) {
        viewModelScope.launch {
            try {
                api.supportDelete(id)
                // Draft and edit mode are reset even when the deleted message was not the one
                // being edited.
                _state.value = _state.value.copy(draft = "", editingId = null, deleteId = null)
                refreshThread()
            } catch (e: Exception) { _state.value = _state.value.copy(deleteId = null, message = describe(e)) }
        }
    }

    fun askClear() { _state.value = _state.value.copy(confirmClear = true) }
    fun cancelClear() { _state.value = _state.value.copy(confirmClear = false) }

    /** Очистить открытый диалог. */
    fun clearConfirmed() {
        // Only works inside an opened dialog, that is, for an admin who has picked a login.
        val login = _state.value.openedLogin ?: return
        viewModelScope.launch {
            try {
                api.supportClear(login)
                // The thread is emptied locally instead of being fetched again.
                _state.value = _state.value.copy(thread = emptyList(), confirmClear = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(confirmClear = false, message = describe(e))
            }
        }
    }

    /** Загрузить файл и приложить к сообщению. Картинка (кроме GIF) сжимается
     *  в JPEG, остальное — как есть, до 8 МБ. */
    fun attach(ctx: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                // The limit of three counts only uploads already finished and stored in pending.
                if (_state.value.pending.size >= 3) {
                    _state.value = _state.value.copy(message = "Не больше трёх файлов на сообщение")
                    return@launch
                }
                _state.value = _state.value.copy(message = "Загружаю файл…")
                // An unknown type falls back to octet-stream, which skips shrinking and sends the
                // bytes unchanged.
                val mimeIn = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
                val fileData = withContext(Dispatchers.IO) {
                    // Не Exception, а Throwable: OOM при декоде тяжёлой картинки
                    // — тоже Error, его надо поймать здесь,
                    // а не уронить приложение.
                    val jpeg = if (mimeIn.startsWith("image/") && mimeIn != "image/gif") shrinkImage(ctx, uri) else null
                    // If shrinkImage returns null, the raw bytes are read instead and keep the
                    // original mime type.
                    if (jpeg != null) jpeg to "image/jpeg"
                    else ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } to mimeIn
                }
                val bytes = fileData.first
                val mime = fileData.second
                if (bytes == null) { _state.value = _state.value.copy(message = "Не получилось прочитать файл"); return@launch }
                // 8388608 is 8 × 1024 × 1024 bytes, checked after compression, so a large photo
                // that shrinks below it still passes.
                if (bytes.size > 8388608) {
                    _state.value = _state.value.copy(message = "Файл больше 8 МБ — не отправить")
                    return@launch
                }
                // The file name depends only on the final mime type, so every shrunk image is
                // uploaded as photo.jpg.
                val fname = when (mime) { "image/jpeg" -> "photo.jpg"; "application/pdf" -> "file.pdf"; else -> "file" }
                val part = MultipartBody.Part.createFormData("file", fname, bytes.toRequestBody(mime.toMediaTypeOrNull()))
                val up = api.supportUpload(part)
                // The server's upload result is appended to pending; its id is what send later
                // puts into file_ids.
                _state.value = _state.value.copy(pending = _state.value.pending + up, message = null)
            } catch (e: Throwable) {
                // Out-of-memory gets its own text; any other Throwable is wrapped in an Exception
                // with the same message so describe can classify it.
                _state.value = _state.value.copy(
                    message = if (e is OutOfMemoryError) "Файл слишком большой для телефона" else describe(e as? Exception ?: Exception(e.message))
                )
            }
        }
    }

    /** Режем фото до 2048 px на длинной стороне и жмём JPEG 85%.
     *  null, если картинку не вышло декодировать. */
    private fun shrinkImage(ctx: Context, uri: Uri): ByteArray? {
        val cr = ctx.contentResolver
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass only fills outWidth and outHeight without decoding pixels.
        cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // inSampleSize — только степень двойки, и только для экономии памяти:
        // 8000-пиксельное фото не декодируем целиком, сразу в уменьшенном.
        var sample = 1
        // sample doubles while one more halving still leaves the long side at 2048 or more: for
        // 8000 px, 8000/2=4000 gives 2, then 8000/4=2000 stops, so decoding yields about 4000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2
        val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is opened again because the bounds pass already consumed the first one.
        val bmp = cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val scaled = if (maxOf(bmp.width, bmp.height) > 2048) {
            // Exact final scale: for 4000×3000, k=0.512 gives 2048×1536.
            val k = 2048f / maxOf(bmp.width, bmp.height)
            android.graphics.Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true)
        } else bmp
        val out = java.io.ByteArrayOutputStream()
        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
        // Both bitmaps are freed after compression; the identity check stops the same bitmap being
        // recycled twice.
        if (scaled !== bmp) bmp.recycle()
        scaled.recycle()
        return out.toByteArray()
    }

    fun detach(id: String) {
        // Removes the file from pending by id, so the next send leaves it out.
        _state.value = _state.value.copy(pending = _state.value.pending.filterNot { it.id == id })
    }

    /** Байты вложения для показа в чате. */
    suspend fun loadFile(id: String): ByteArray? = withContext(Dispatchers.IO) {
        // Any failure, Errors included, yields null.
        try {
            (context.applicationContext as TelbeVioApp).downloadSupportFile(id)
        } catch (e: Throwable) { null } // не вышло — просто не показываем
    }

    /**
     * Failures are ignored, and the result is applied only if the same dialog is still open when
     * the request returns.
     */
    private suspend fun refreshThread() = try {
        val s = _state.value
        // A null login fetches the current user's own thread.
        val thread = api.supportThread(s.openedLogin)
        // Laid over the state as it is now, so a draft or an upload finished meanwhile stays.
        _state.value.takeIf { it.openedLogin == s.openedLogin }?.let { _state.value = it.copy(thread = thread) }
    } catch (e: Exception) { /* фоновое обновление — не шумим */ }

    /** По статусу видно, почему не отправилось. */
    private fun describe(e: Exception): String = when {
        // Status codes are matched as substrings of the message, top to bottom, so the first match
        // wins; anything else shows at most 80 characters of the message.
        e.message?.contains("413") == true -> "Файл слишком большой"
        e.message?.contains("507") == true -> "Место под файлы закончилось"
        e.message?.contains("403") == true -> "Нет доступа"
        e.message?.contains("400") == true -> "Сообщение не принято"
        else -> "Не получилось: ${(e.message ?: "").take(80)}"
    }

    /**
     * Passes the application context on, so the ViewModel holds no Activity; create ignores
     * modelClass and always builds SupportViewModel.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SupportViewModel(context.applicationContext) as T
    }
}
