package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.AdminAnswerDto
import com.telbevio.companion.data.api.AdminMoneyPersonDto

// Изменить дни доступа с причиной из поля ввода.
internal suspend fun adminDaysPerson(
    repo: BotRepository,
    p: AdminMoneyPersonDto,
    days: Int,
    reason: MutableState<String>,
): ApiResult<AdminAnswerDto> = repo.adminDays(p.login, days, reason.value.trim())
