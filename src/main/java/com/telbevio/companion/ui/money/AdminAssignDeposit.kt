package com.telbevio.companion.ui.money

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.AdminAnswerDto
import com.telbevio.companion.data.api.AdminDepositDto

// Назначить перевод (txid) аккаунту.
internal suspend fun adminAssignDeposit(
    repo: BotRepository,
    d: AdminDepositDto,
    login: String,
): ApiResult<AdminAnswerDto> = repo.adminAssign(d.txid, login)
