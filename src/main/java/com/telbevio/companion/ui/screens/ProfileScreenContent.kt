/*
 * Renders the profile screen as one scrolling column and wires its buttons to payment, app update,
 * support, navigation and logout actions. The class is itself a composable lambda: the caller
 * builds it with state holders and callbacks, and invoke() reads those holders during composition,
 * so any write to them redraws the screen. Click handlers launch work in the supplied scope and
 * write their results back into the same holders. Subscription data prefers server values over
 * local ones, and the pay flow records the expiry date at payment start as a baseline for spotting
 * renewal. The update flow moves from download progress to a ready file and then to the system
 * installer.
 */
package com.telbevio.companion.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.BuildConfig
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.AuthRepository
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.AppVersionResponse
import com.telbevio.companion.data.api.MeResponse
import com.telbevio.companion.data.api.PayLinkResponse
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.NeonButtonStyle
import com.telbevio.companion.ui.components.NeonText
import com.telbevio.companion.ui.referral.ReferralCard
import com.telbevio.companion.ui.state.ExchangesCache
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import com.telbevio.companion.ui.tour.tourTarget
import com.telbevio.companion.ui.update.isNewer
import com.telbevio.companion.ui.whatsnew.WhatsNewUi
import com.telbevio.companion.update.ApkUpdater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ProfileScreenContent(
    private val padding: PaddingValues,
    private val subExpiresState: State<String?>,
    private val loginState: State<String?>,
    private val subExpiresSrvState: MutableState<String?>,
    private val subActiveSrvState: MutableState<Boolean?>,
    private val meSrvState: MutableState<MeResponse?>,
    private val payingState: MutableState<Boolean>,
    private val payErrorState: MutableState<String?>,
    private val paymentConfirmedState: MutableState<Boolean>,
    private val expiresAtPayStartState: MutableState<String?>,
    private val payInfoState: MutableState<PayLinkResponse?>,
    private val appVerInfoState: MutableState<AppVersionResponse?>,
    private val updProgressState: MutableState<Int?>,
    private val updBytesState: MutableState<Pair<Long, Long>?>,
    private val updReadyFileState: MutableState<File?>,
    private val updErrorState: MutableState<String?>,
    private val loggingOutState: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val clipboard: ClipboardManager,
    private val botRepo: BotRepository,
    private val authRepo: AuthRepository,
    private val onOpenMoney: (isAdmin: Boolean) -> Unit,
    private val onOpenSupport: () -> Unit,
    private val onOpenHelp: () -> Unit,
    private val onStartTour: () -> Unit,
    private val onOpenPersonalData: () -> Unit,
    private val onOpenSecurity: () -> Unit,
    private val onLoggedOut: () -> Unit,
) : @Composable () -> Unit {
    // reads pay, update, logout and subscription holders while composing, so a write to any of
    // them from a click handler or coroutine schedules this body to run again.
    @Composable
    override fun invoke() {
        // shown both in the update button and in the what's-new row, and compared against the
        // server version through isNewer.
        val curVer = BuildConfig.VERSION_NAME
        // outer padding applies the caller's insets outside the scroll area; the inner padding is
        // inside the scrolled content, so it scrolls along with it.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(
                rememberScrollState()
            ).padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(20.dp))
            NeonText(
                text = "PROFILE",
                color = textPrimary,
                style = TextStyle(
                    fontFamily = orbitron,
                    fontSize = 26.sp,
                    letterSpacing = 5.sp,
                    textAlign = TextAlign.Center,
                ),
                glowRadius = 18.dp,
                glowColor = neonCyan,
            )
            Spacer(Modifier.height(36.dp))

            // дата окончания подписки: сначала серверное значение, пока его нет — локальное.
            val subExpires: String? = subExpiresSrvState.value ?: subExpiresState.value
            // the formatter runs only when some date exists; when both server and local values are
            // null the placeholder text is shown instead.
            val subText: String = subExpires?.let { formatSubExpires(it) } ?: "нет данных"
            // the colour is computed from the raw date string, including null, rather than from
            // the formatted text.
            val subColor: Color = subExpiresColor(subExpires)
            // the server's active flag wins when present, so a server false overrides a future
            // date; only when the flag is null is activity derived from the date.
            val subActive: Boolean = subActiveSrvState.value ?: isSubActiveByDate(subExpires)

            // инфо-блок между тонкими горизонтальными линиями сверху и снизу.
            Box(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().drawBehind {
                    // drawBehind comes before padding in the chain, so it sees the full box
                    // including the 22 dp vertical padding; the bottom line starts at height - 1
                    // so the 1 px strip stays inside the bounds.
                    drawRect(
                        color = neonCyan.copy(alpha = 0.2f),
                        topLeft = Offset(
                            0f,
                            size.height - 1f,
                        ),
                        size = Size(size.width, 1f),
                    )
                    drawRect(
                        color = neonCyan.copy(alpha = 0.2f),
                        topLeft = Offset(0f, 0f),
                        size = Size(size.width, 1f),
                    )
                }.padding(vertical = 22.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // a dash stands in until the login is known.
                    InfoRow("ЛОГИН", loginState.value ?: "—")
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        InfoRow("ПОДПИСКА ДО", subText, subColor)
                        // the weighted spacer takes all leftover width, pushing the status chip to
                        // the right edge of the row.
                        Spacer(Modifier.weight(1f))
                        // бейдж статуса подписки справа.
                        SubStatusChip(subActive)
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // while the server profile has not loaded, meSrvState is null and the money screen
            // opens as for a non-admin.
            NeonButton(
                text = "МОЙ СЧЁТ",
                onClick = {
                    // экран счёта открывается с учётом серверного флага администратора.
                    val me = meSrvState.value
                    onOpenMoney(me != null && me.is_admin)
                },
                modifier = Modifier.widthIn(max = 420.dp).tourTarget("profile_money"),
                style = NeonButtonStyle.Primary,
            )
            Spacer(Modifier.height(14.dp))
            // продление: счёт (payLink) открывается в браузере; оплату ProfileScreen проверяет
            // раз в 15 секунд, сравнивая дату окончания с expiresAtPayStartState.
            NeonButton(
                text = "ПРОДЛИТЬ ПОДПИСКУ",
                onClick = onPay@{
                    // ignores taps while a pay-link request is in flight; the same flag drives the
                    // button's loading spinner.
                    if (payingState.value) return@onPay
                    payingState.value = true
                    payErrorState.value = null
                    scope.launch {
                        when (val r = botRepo.payLink()) {
                            is ApiResult.Success -> {
                                // the baseline uses the same server-then-local fallback as the
                                // displayed date and is taken only on success, so a failed request
                                // leaves the previous baseline untouched.
                                expiresAtPayStartState.value = subExpiresSrvState.value ?: subExpiresState.value
                                // reset so a "payment received" message from an earlier invoice
                                // does not appear for the new one.
                                paymentConfirmedState.value = false
                                // set before the browser launch, so the invoice card with its
                                // copyable link appears even if no browser can be opened.
                                payInfoState.value = r.data
                                try {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.data.url)))
                                } catch (_: Throwable) {
                                    // браузер не открылся — ссылку можно скопировать ниже.
                                }
                            }
                            is ApiResult.Error -> payErrorState.value = r.message
                        }
                        // cleared after either a success or an error result, which re-enables the
                        // button.
                        payingState.value = false
                    }
                },
                loading = payingState.value,
                modifier = Modifier.widthIn(max = 420.dp),
                style = NeonButtonStyle.Success,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Продление на 30 дней. Счёт откроется в браузере (оплата криптовалютой, как на сайте).",
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
                modifier = Modifier.widthIn(max = 420.dp),
            )
            // после создания счёта показываем, что он открыт в браузере, а после оплаты — подтверждение.
            payInfoState.value?.let { pInfo ->
                Spacer(Modifier.height(12.dp))
                // the card stays visible for as long as payInfoState is non-null; nothing in this
                // screen clears it.
                Column(
                    modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(neonGreen.copy(alpha = 0.10f)).padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // the confirmed flag is set by code outside this class; once true, it replaces
                    // the link and hint with a single confirmation line.
                    if (paymentConfirmedState.value) {
                        Text(
                            text = "\u2713 Оплата получена — подписка продлена!",
                            color = neonGreen,
                            style = TextStyle(
                                fontFamily = montserrat,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    } else {
                        // toInt() drops any fractional part of the amount, so an amount of 9.99
                        // would be shown as 9.
                        Text(
                            text = "\u2713 Счёт на ${pInfo.amount.toInt()} ${pInfo.currency} создан и открыт в браузере. После оплаты статус обновится здесь сам (проверяем раз в 15 секунд).",
                            color = neonGreen,
                            style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
                        )
                        Spacer(Modifier.height(10.dp))
                        // ссылка: по тапу копируется в буфер обмена.
                        Box(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(neonCyan.copy(alpha = 0.06f))
                                .clickable {
                                    // copies the full invoice URL; no visual confirmation is given
                                    // here, unlike the site button further down.
                                    clipboard.setText(AnnotatedString(pInfo.url))
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                text = pInfo.url,
                                color = textSecondary,
                                style = TextStyle(fontFamily = shareTechMono, fontSize = 11.sp),
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "Если браузер не открылся — нажми на ссылку, чтобы скопировать её.",
                            color = textMuted,
                            style = TextStyle(fontFamily = montserrat, fontSize = 10.sp),
                        )
                    }
                }
            }
            // set only by the pay flow's error branch and cleared at the start of the next pay
            // tap.
            payErrorState.value?.let { err ->
                Spacer(Modifier.height(10.dp))
                Text(
                    text = err,
                    color = neonRed,
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
                    modifier = Modifier.widthIn(max = 420.dp),
                )
            }

            Spacer(Modifier.height(14.dp))
            // обновление доступно, если версия на сервере новее текущей и есть ссылка на APK.
            val response = appVerInfoState.value
            // trim strips surrounding whitespace, so both the comparison and the file name built
            // in updateFile use the bare version string.
            val srvVer = response?.version?.trim() ?: ""
            // both conditions are needed, because a newer version without a download URL would
            // leave the button with nothing to fetch.
            val updateAvailable: Boolean = isNewer(srvVer) && !appVerInfoState.value?.url.isNullOrBlank()
            Box(modifier = Modifier.tourTarget("profile_update")) {
                // одна кнопка обновления: скачать → «Установить».
                AppUpdateButton(
                    updateAvailable = updateAvailable,
                    curVer = curVer,
                    srvVer = srvVer,
                    progress = updProgressState.value,
                    ready = updReadyFileState.value != null,
                    onClick = onUpdate@{
                        // the handler re-checks availability and reads the URL from state at tap
                        // time instead of trusting values captured during composition.
                        if (!updateAvailable) return@onUpdate
                        val info = appVerInfoState.value
                        val url = info?.url
                        // a non-null progress means a download is already running, so repeated
                        // taps cannot start a second download.
                        if (url.isNullOrBlank() || updProgressState.value != null) return@onUpdate
                        val ready = updReadyFileState.value
                        // exists() covers a file removed since it was downloaded; in that case the
                        // code falls through and downloads it again.
                        if (ready != null && ready.exists()) {
                            // APK уже скачан → запускаем установку.
                            if (ApkUpdater.canInstall(context)) {
                                // install returning false is shown as an error; the downloaded
                                // file is kept so the next tap retries installation.
                                if (!ApkUpdater.install(context, ready)) {
                                    updErrorState.value = "Не удалось открыть установщик"
                                }
                            } else {
                                updErrorState.value =
                                    "Включи тумблер и вернись — APK уже скачан, нажми кнопку ещё раз"
                                // without permission to install from this app, the system settings
                                // are opened; the ready file stays set, so returning and tapping
                                // again follows this same branch.
                                ApkUpdater.openInstallPermissionSettings(context)
                            }
                            // returning here stops a new download from starting when a usable file
                            // already exists.
                            return@onUpdate
                        }
                        // иначе скачиваем APK с отображением прогресса.
                        updErrorState.value = null
                        // progress is set to 0 before the coroutine starts, so a second tap
                        // arriving immediately is already rejected by the check above.
                        updProgressState.value = 0
                        scope.launch {
                            try {
                                // the target file is derived from the server version string.
                                val file = ApkUpdater.updateFile(context, srvVer)
                                // the download runs on the IO dispatcher, and the callback reports
                                // bytes done and bytes total to the UI state while it runs.
                                val ok = withContext(Dispatchers.IO) {
                                    ApkUpdater.download(
                                        url,
                                        file
                                    ) { done, total ->
                                        updBytesState.value = done to total
                                        // worked example: done 5,000,000 of total 20,000,000 gives
                                        // 500,000,000 / 20,000,000 = 25 percent; an unknown total
                                        // of 0 or less shows 0 instead of dividing by zero.
                                        updProgressState.value =
                                            if (total > 0) ((done * 100) / total).toInt()
                                                .coerceIn(0, 100) else 0
                                    }
                                }
                                // turning a false result into an exception sends every failure
                                // through the single catch block, which resets progress in one
                                // place.
                                if (!ok) throw java.io.IOException("Не удалось скачать обновление")
                                // the ready file is stored before progress is cleared, so the
                                // button switches straight from the progress view to the install
                                // state.
                                updReadyFileState.value = file
                                updProgressState.value = null
                                updBytesState.value = null
                                // пробуем сразу установить, если разрешение уже выдано.
                                if (ApkUpdater.canInstall(context)) {
                                    if (!ApkUpdater.install(context, file)) {
                                        updErrorState.value = "Не удалось открыть установщик"
                                    }
                                } else {
                                    // открываем настройки разрешения на установку из этого приложения.
                                    updErrorState.value =
                                        "APK скачан. Включи тумблер и вернись — нажми кнопку ещё раз"
                                    ApkUpdater.openInstallPermissionSettings(context)
                                }
                            } catch (t: Throwable) {
                                // clearing progress re-enables the button; an exception message is
                                // cut to 140 characters, and a missing message falls back to a
                                // fixed text.
                                updProgressState.value = null
                                updBytesState.value = null
                                updErrorState.value =
                                    t.message?.take(140) ?: "Не удалось скачать обновление"
                            }
                        }
                    },
                    bytes = updBytesState.value,
                )
            }
            // this error line is shared by install and download failures and persists until a new
            // download attempt clears it.
            if (updErrorState.value != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = updErrorState.value!!,
                    color = neonRed,
                    style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
                    modifier = Modifier.widthIn(max = 420.dp),
                )
            }

            Spacer(Modifier.height(12.dp))
            NotifyGlobalCard()
            Spacer(Modifier.height(12.dp))
            // «Что нового» — всегда видна, тап открывает попап с изменениями текущей версии.
            Row(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().clip(
                    RoundedCornerShape(12.dp),
                ).background(Color(0x0FFFFFFF)).clickable {
                    // sets a shared flag rather than calling one of the constructor callbacks.
                    WhatsNewUi.open = true
                }.padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "ЧТО НОВОГО",
                        color = textPrimary,
                        style = TextStyle(
                            fontFamily = orbitron,
                            fontSize = 11.sp,
                            letterSpacing = 1.5.sp,
                        ),
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "Изменения в версии ${curVer}",
                        color = textMuted,
                        style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
                    )
                }
                Text(
                    text = "→",
                    color = neonCyan,
                    style = TextStyle(fontFamily = montserrat, fontSize = 16.sp),
                )
            }

            Spacer(Modifier.height(28.dp))
            // «КЛИЕНТЫ» — переписка с пользователями, только для администратора; остальным — «Связаться с нами».
            val me = meSrvState.value
            // admins get a client-chat entry with an unread counter; everyone else gets a plain
            // contact button, and both use onOpenSupport.
            if (me != null && me.is_admin) {
                // счётчик новых сообщений от клиентов.
                val clientsUnread = remember { mutableStateOf(0) }
                // keyed on Unit, so the unread count is fetched once per entry into composition
                // and is not refreshed while the screen stays open.
                LaunchedEffect(Unit) {
                    try {
                        // the API is reached through the application object cast to the app class;
                        // a failed cast or request is caught by the same handler as a network
                        // error.
                        val data = withContext(Dispatchers.IO) {
                            (context.applicationContext as com.telbevio.companion.TelbeVioApp).api.supportUnread()
                        }
                        // assigned after withContext returns, back in the effect's own coroutine
                        // rather than on the IO dispatcher.
                        clientsUnread.value = data.unread
                    } catch (_: Throwable) { /* нет сети — просто без бейджа */ }
                }
                ProfileNavButton(
                    title = "КЛИЕНТЫ",
                    subtitle = if (clientsUnread.value > 0) "Новых сообщений: ${clientsUnread.value}"
                        else "Переписка с людьми — ответить каждому",
                    onClick = onOpenSupport,
                    highlight = true,
                    badge = clientsUnread.value,
                )
                Spacer(Modifier.height(14.dp))
            } else {
                ProfileNavButton(title = "СВЯЗАТЬСЯ С НАМИ", subtitle = "Вопрос или проблема — напишите нам", onClick = onOpenSupport)
                Spacer(Modifier.height(14.dp))
            }

            // the string keys passed to tourTarget mark elements that the guided tour started by
            // onStartTour can point at.
            Box(modifier = Modifier.tourTarget("profile_tour")) {
                ProfileNavButton(
                    title = "ОБУЧЕНИЕ",
                    subtitle = "Пройтись по приложению с подсказками — минуты три",
                    onClick = onStartTour,
                )
            }
            Spacer(Modifier.height(14.dp))

            Column(
                modifier = Modifier.tourTarget("profile_sections"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ReferralCard(
                    modifier = Modifier.tourTarget("profile_referral"),
                )
                Spacer(Modifier.height(14.dp))
                ProfileNavButton(
                    title = "КАК ЭТИМ ПОЛЬЗОВАТЬСЯ",
                    subtitle = "Инструкция по всему приложению простыми словами",
                    onClick = onOpenHelp,
                )
                Spacer(Modifier.height(14.dp))
                // подпись «API-ключи» зависит от подключённых бирж; MEXC — всегда.
                val ex = ExchangesCache.data.collectAsState()
                val dataVal = ex.value
                ProfileNavButton(
                    title = "ЛИЧНЫЕ ДАННЫЕ",
                    subtitle = when {
                        // the combined case must come first, because either single-exchange check
                        // would also match when both exchanges are present; a null cache falls
                        // through to the last exchange-name case.
                        dataVal?.bybit != null && dataVal?.kucoinOn == true -> "API-ключи Bybit, KuCoin и MEXC"
                        dataVal?.bybit != null -> "API-ключи Bybit и MEXC"
                        dataVal?.kucoinOn == true -> "API-ключи KuCoin и MEXC"
                        else -> "API-ключи MEXC"
                    },
                    onClick = onOpenPersonalData,
                )
                Spacer(Modifier.height(14.dp))
                ProfileNavButton(
                    title = "БЕЗОПАСНОСТЬ",
                    subtitle = "Смена пароля, сброс устройства",
                    onClick = onOpenSecurity,
                )
            }

            Spacer(Modifier.height(36.dp))
            // пояснение, что бот работает на сервере.
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(neonCyan.copy(alpha = 0.07f)).padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Бот работает на сервере",
                    color = neonCyan,
                    style = TextStyle(
                        fontFamily = orbitron,
                        fontSize = 13.sp,
                        letterSpacing = 1.sp,
                    ),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Ставить ничего не нужно. Бот запущен круглосуточно и управляется из этого приложения — торговые пары, запуск, остановка и настройки.",
                    color = textSecondary,
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
                )
            }

            Spacer(Modifier.height(28.dp))

            // кнопка сайта: открывает личный кабинет в браузере или копирует адрес.
            val siteUrl = "https://site.example/".trimEnd('/')
            val siteCopied = remember { mutableStateOf(false) }
            // keyed on the flag's value: setting it true restarts the effect and clears it after
            // 1500 ms, while the effect restarted by the reset to false does nothing.
            LaunchedEffect(siteCopied.value) {
                // отметка «скопировано» гаснет через паузу.
                if (siteCopied.value) {
                    kotlinx.coroutines.delay(1500)
                    siteCopied.value = false
                }
            }
            // if no activity can open the link, the base site address, not the cabinet path, is
            // copied instead and the copied mark is shown.
            val onOpenSite: () -> Unit = {
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("$siteUrl/lichny_kabinet")
                        )
                    )
                } catch (_: Throwable) {
                    // браузер не открылся — копируем адрес в буфер обмена.
                    clipboard.setText(AnnotatedString(siteUrl))
                    siteCopied.value = true
                }
            }
            // copies unconditionally and shows the same temporary mark as the fallback in
            // onOpenSite.
            val onCopySite = {
                clipboard.setText(AnnotatedString(siteUrl))
                siteCopied.value = true
            }
            SiteButton(siteUrl, siteCopied.value, onOpenSite, onCopySite)

            Spacer(Modifier.height(20.dp))
            // повторное нажатие во время выхода игнорируется.
            val onLogout: () -> Unit = onLogout@{
                // the flag is never reset here, so the button keeps its spinner until onLoggedOut
                // moves the user elsewhere.
                if (loggingOutState.value) return@onLogout
                loggingOutState.value = true
                scope.launch {
                    withContext(Dispatchers.IO) {
                        // runCatching discards any logout failure, so the user still leaves the
                        // screen even when the repository call throws.
                        runCatching { authRepo.logout() }
                    }
                    // runs after the IO block finishes, back on the scope's own dispatcher,
                    // whatever the logout outcome was.
                    onLoggedOut()
                }
            }

            NeonButton(
                text = "ВЫЙТИ",
                onClick = onLogout,
                loading = loggingOutState.value,
                modifier = Modifier.widthIn(max = 420.dp),
                style = NeonButtonStyle.Danger,
            )
        }
    }
}
