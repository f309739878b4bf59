/*
 * Shows the API-key settings card: a block for each exchange the backend reports, the MEXC key
 * form and, in some cases, the MEXC account email. One effect loads the exchange list and then the
 * profile, and writes both into the shared ExchangesCache and ProfileCache. The MEXC text fields
 * are seeded from those results. Incrementing refreshKey reruns the whole load. Saving is handed
 * to saveMexcKeys and saveMexcEmail on the composition scope, which receive the MutableState
 * holders so they can report back through the same ok, status and saving flags.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.ui.components.mexcGold
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.state.ExchangesCache
import com.telbevio.companion.ui.state.ProfileCache
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textSecondary

import kotlinx.coroutines.launch

// API-КЛЮЧИ: блоки ключей включённых бирж, ключи MEXC и почта аккаунта MEXC.
@Composable
fun ApiKeysCard(modifier: Modifier = Modifier) {
    val botRepo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    // Collected as state so the card recomposes whenever ProfileCache is replaced. The remember
    // initialisers below read it only on first composition, so later cache changes reach the
    // drafts only through the load effect.
    val cachedProfile = ProfileCache.data.collectAsState().value
    // With a cached profile the spinner is skipped and the form shows cached values at once while
    // fresh data loads in the background.
    var loading by remember { mutableStateOf(cachedProfile == null) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // поля MEXC-формы, начальные значения — из кэша профиля
    // Each field keeps its MutableState as well, for the save helpers (saveMexcKeys, saveMexcEmail).
    val mexcKeyState = remember { mutableStateOf(cachedProfile?.mexc_api_key ?: "") }
    var mexcKeyDraft by mexcKeyState
    val mexcSecretState = remember { mutableStateOf(cachedProfile?.mexc_api_secret ?: "") }
    var mexcSecretDraft by mexcSecretState
    val mexcEmailState = remember { mutableStateOf(cachedProfile?.mexc_email ?: "") }
    var mexcEmailDraft by mexcEmailState
    val mexcEmailSavingState = remember { mutableStateOf(false) }
    var mexcEmailSaving by mexcEmailSavingState
    val mexcEmailOkState = remember { mutableStateOf(false) }
    var mexcEmailOk by mexcEmailOkState
    val mexcEmailStatusState = remember { mutableStateOf<String?>(null) }
    var mexcEmailStatus by mexcEmailStatusState
    val mexcSavingState = remember { mutableStateOf(false) }
    var mexcSaving by mexcSavingState
    val mexcStatusState = remember { mutableStateOf<String?>(null) }
    var mexcStatus by mexcStatusState
    val mexcOkState = remember { mutableStateOf(false) }
    var mexcOk by mexcOkState

    // какие биржи включены на бэке; null — ещё не пришло/недоступно
    val exchangesCached = ExchangesCache.data.collectAsState().value
    var exchangesError by remember { mutableStateOf<String?>(null) }
    // A counter used only as an effect key: each retry button bumps it (0 → 1 → 2…), which cancels
    // and restarts the load effect.
    var refreshKey by remember { mutableStateOf(0) }

    // грузит список бирж, затем профиль с ключами MEXC; refreshKey перезапускает загрузку
    LaunchedEffect(botRepo, refreshKey) {
        // Uses the cachedProfile captured by this composition, so a reload with a warm cache keeps
        // the form visible instead of flashing "Загрузка…".
        loading = cachedProfile == null
        loadError = null
        // The two requests run one after the other and are independent: an exchange-list error is
        // recorded in exchangesError but does not stop the profile request.
        when (val r = botRepo.exchanges()) {
            is ApiResult.Success -> { ExchangesCache.set(r.data); exchangesError = null }
            is ApiResult.Error -> { exchangesError = r.message }
        }
        when (val r = botRepo.profile()) {
            is ApiResult.Success -> {
                ProfileCache.set(r.data)
                // Fresh server values overwrite the drafts, so anything typed before the profile
                // arrives is replaced.
                mexcEmailDraft = r.data.mexc_email
                mexcKeyDraft = r.data.mexc_api_key
                mexcSecretDraft = r.data.mexc_api_secret
                loadError = null
            }
            is ApiResult.Error -> { if (cachedProfile == null) loadError = r.message }
        }
        // Runs after both requests whatever their outcome, so the card never stays in the loading
        // state once the effect finishes.
        loading = false
    }

    // widthIn caps the width at 420dp and fillMaxWidth then takes all of it, so the card fills
    // narrow screens and stops at 420dp on wide ones.
    Column(modifier = modifier.widthIn(max = 420.dp).fillMaxWidth()) {
        Text("API-КЛЮЧИ", color = textMuted, style = TextStyle(fontSize = 9.sp, fontFamily = orbitron, letterSpacing = 3.sp))
        Spacer(Modifier.height(4.dp))
        Text(
            "Ключи для спотового бота. Bybit Demo настраивается отдельно в разделе фьючерсов.",
            color = textSecondary, style = TextStyle(fontSize = 12.sp, fontFamily = montserrat)
        )
        Spacer(Modifier.height(14.dp))

        // ── Bybit — только если биржа пришла с бэка
        if (exchangesCached?.bybit != null) {
            BybitKeysBlock(exchangesCached.bybit)
            Spacer(Modifier.height(26.dp))
        }

        // ── KuCoin спот — только если биржа включена на бэке ─────────
        if (exchangesCached?.kucoinOn == true) {
            KucoinKeysBlock(exchangesCached.kucoin)
            Spacer(Modifier.height(26.dp))
        }

        // список бирж не загрузился — сообщение и повтор
        if (exchangesCached?.bybit == null && !loading && exchangesError != null) {
            Text(
                "Не удалось загрузить список бирж с сервера. По этому сбою нельзя судить о состоянии сохранённых ключей.",
                color = neonRed, fontSize = 12.sp
            )
            Text(exchangesError ?: "", color = textMuted, fontSize = 11.sp)
            WideButton("ПОВТОРИТЬ ПОДКЛЮЧЕНИЕ", true) { refreshKey++ }
        }

        if (loading) {
            Text("Загрузка…", color = textMuted, style = TextStyle(fontSize = 13.sp, fontFamily = montserrat))
        } else if (loadError != null) {
            Column {
                Text(
                    "Не удалось загрузить настройки ключей с сервера. Это не означает, что биржа отклонила ключ.",
                    color = neonRed, fontSize = 12.sp
                )
                Text(loadError ?: "", color = textMuted, fontSize = 11.sp)
                WideButton("ПОВТОРИТЬ ЗАГРУЗКУ", true) { refreshKey++ }
            }
        } else {
            // ── MEXC ────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, mexcGold.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
                    .background(mexcGold.copy(alpha = 0.04f))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Text("MEXC", color = mexcGold.copy(alpha = 0.75f), style = TextStyle(fontSize = 13.sp, fontFamily = orbitron, letterSpacing = 1.sp))
                Spacer(Modifier.height(4.dp))
                Text(
                    "Временно недоступна — новые пары на MEXC не завезти. Ключ можно сохранить на будущее.",
                    color = textMuted, style = TextStyle(fontSize = 11.sp, fontFamily = montserrat)
                )
                Spacer(Modifier.height(10.dp))
                FieldLabel("API Key")
                // Every edit clears mexcStatus, so an old success or error line disappears as soon
                // as the user changes a field. Fields are locked while a save is in flight.
                NeonTextField(mexcKeyDraft, { mexcKeyDraft = it; mexcStatus = null }, "API Key", enabled = !mexcSaving)
                Spacer(Modifier.height(10.dp))
                FieldLabel("API Secret")
                NeonTextField(mexcSecretDraft, { mexcSecretDraft = it; mexcStatus = null }, "API Secret", isPassword = true, enabled = !mexcSaving)
                Spacer(Modifier.height(12.dp))
                WideButton(
                    text = if (mexcSaving) "СОХРАНЕНИЕ…" else "СОХРАНИТЬ КЛЮЧ MEXC",
                    enabled = !mexcSaving
                ) {
                    // ключ и секрет заполняются либо оба, либо ни один
                    if (mexcKeyDraft.isBlank() != mexcSecretDraft.isBlank()) {
                        mexcOk = false; mexcStatus = "Заполни оба поля: API Key и API Secret."
                    } else {
                        // The saving flag is set synchronously before launching, so the button
                        // disables on this click and a second tap cannot start a parallel save.
                        mexcSaving = true; mexcStatus = null
                        scope.launch {
                            saveMexcKeys(botRepo, mexcKeyState, mexcSecretState, mexcOkState, mexcStatusState, mexcSavingState)
                        }
                    }
                }
                // The colour comes from mexcOk, which the save helper sets along with the message.
                mexcStatus?.let { Spacer(Modifier.height(8.dp)); Text(it, color = if (mexcOk) neonGreen else neonRed, style = TextStyle(fontSize = 12.sp, fontFamily = montserrat)) }
            }
            Spacer(Modifier.height(10.dp))

            // ── ПОЧТА АККАУНТА MEXC — только когда нет ни KuCoin, ни Bybit ──────
            if (exchangesCached?.kucoinOn != true && exchangesCached?.bybit == null) {
                Spacer(Modifier.height(22.dp))
                Text("ПОЧТА АККАУНТА MEXC", color = textMuted, style = TextStyle(fontSize = 9.sp, fontFamily = orbitron, letterSpacing = 3.sp))
                Spacer(Modifier.height(4.dp))
                // Both the prompt text and its colour switch on a blank draft, so the warning
                // turns red as soon as the field is cleared, before any save.
                Text(
                    if (mexcEmailDraft.isBlank())
                        "Не указана. Укажи почту, на которую заведён твой MEXC, — по ней мы узнаём твои переводы за подписку и зачисляем их сами."
                    else
                        "По ней мы узнаём твои переводы за подписку и зачисляем их сами.",
                    color = if (mexcEmailDraft.isBlank()) neonRed else textSecondary,
                    style = TextStyle(fontSize = 12.sp, fontFamily = montserrat)
                )
                Spacer(Modifier.height(10.dp))
                // Editing clears the previous save message, and the field is locked while a save
                // runs.
                NeonTextField(value = mexcEmailDraft, onValueChange = { mexcEmailDraft = it; mexcEmailStatus = null }, placeholder = "почта или телефон от MEXC", enabled = !mexcEmailSaving)
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(neonCyan.copy(alpha = if (mexcEmailSaving) 0.25f else 0.16f))
                        .clickable(enabled = !mexcEmailSaving) {
                            // The status is cleared and the saving flag set before the coroutine
                            // starts, which disables this clickable until the helper resets
                            // mexcEmailSaving.
                            mexcEmailStatus = null; mexcEmailSaving = true
                            scope.launch {
                                saveMexcEmail(botRepo, mexcEmailState, mexcEmailOkState, mexcEmailStatusState, mexcEmailSavingState)
                            }
                        }.padding(vertical = 13.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (mexcEmailSaving) "СОХРАНЕНИЕ…" else "СОХРАНИТЬ ПОЧТУ", color = neonCyan, style = TextStyle(fontSize = 12.sp, fontFamily = orbitron, letterSpacing = 2.sp))
                }
                // Spacer and message appear only while a status is set, green when mexcEmailOk is
                // true.
                mexcEmailStatus?.let { Spacer(Modifier.height(10.dp)); Text(it, color = if (mexcEmailOk) neonGreen else neonRed, style = TextStyle(fontSize = 12.sp, fontFamily = montserrat)) }
            }
        }
    }
}

/**
 * Emits two siblings, the label and a 5dp gap, into the caller's Column rather than wrapping them,
 * so it must be called inside a vertical layout.
 */
@Composable private fun FieldLabel(text: String) {
    Text(text, color = textMuted, style = TextStyle(fontSize = 11.sp, fontFamily = montserrat))
    Spacer(Modifier.height(5.dp))
}
