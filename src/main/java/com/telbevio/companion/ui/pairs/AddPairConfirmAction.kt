package com.telbevio.companion.ui.pairs

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.pairKeyOf
import com.telbevio.companion.ui.settings.PresetStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddPairConfirmAction(
    private val pair: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<String?>,
    private val repo: BotRepository,
    private val onDone: (String) -> Unit,
    private val exchange: MutableState<String>,
    private val presetId: MutableState<String?>,
    private val context: Context,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Marks this pair as in flight before the request starts; only the error path clears it.
        sending.value = pair
        scope.launch {
            val r = repo.createPair(pair, exchange.value)
            when (r) {
                is ApiResult.Success -> {
                    // Stash the chosen preset as pending for the new pair's key.
                    presetId.value?.let {
                        // Stored only when a preset was chosen, keyed by pair plus exchange.
                        PresetStore.setPending(context, pairKeyOf(pair, exchange.value), it)
                    }
                    onDone(pair)
                }
                is ApiResult.Error -> {
                    error.value = r.message
                    // Clearing the in-flight marker after an error lets the user confirm again.
                    sending.value = null
                }
            }
        }
    }
}
