package com.telbevio.companion.ui.screens

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository

/**
 * A failed reset leaves the portfolio as it is; only a successful one reloads it.
 */
internal suspend fun resetStatsAndRefresh(botRepo: BotRepository, vm: PortfolioViewModel) {
    // Reload the portfolio once the stats were reset.
    if (botRepo.resetStats() is ApiResult.Success) vm.refresh(false)
}
