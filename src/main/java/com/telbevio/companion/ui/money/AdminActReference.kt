package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.AdminAnswerDto
import kotlinx.coroutines.CoroutineScope

// Ссылка на общий обработчик действия с захваченными scope, note и tick.
internal fun adminActReference(
    scope: CoroutineScope,
    note: MutableState<Pair<Boolean, String>?>,
    tick: MutableIntState,
): (suspend () -> ApiResult<AdminAnswerDto>) -> Unit =
    { act -> adminAct(scope, note, tick, act) }
