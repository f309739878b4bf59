package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.AdminAnswerDto
import com.telbevio.companion.data.api.AdminMoneyPersonDto

// Заморозить/разморозить — пустая причина передаётся как null.
internal suspend fun adminSuspendPerson(
    repo: BotRepository,
    p: AdminMoneyPersonDto,
    reason: MutableState<String>,
): ApiResult<AdminAnswerDto> = repo.adminSuspend(p.login, !p.suspended, reason.value.trim().ifBlank { null })
