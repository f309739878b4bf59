package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.AdminAnswerDto
import com.telbevio.companion.data.api.AdminMoneyPersonDto

// Изменить баланс на v с причиной из поля ввода.
internal suspend fun adminCreditPerson(
    repo: BotRepository,
    p: AdminMoneyPersonDto,
    v: Double,
    reason: MutableState<String>,
): ApiResult<AdminAnswerDto> = repo.adminCredit(p.login, v, reason.value.trim())
