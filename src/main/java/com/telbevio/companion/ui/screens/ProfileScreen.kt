/*
 * Builds the profile screen by holding every mutable state it needs and passing them, together
 * with both repositories, context, scope, clipboard and navigation callbacks, into
 * ProfileScreenContent. On entry it asks the server for the account and for the app version. While
 * a payment link is held, it polls the account until the subscription end date changes. The rest
 * of the file holds helpers that read a server timestamp for display, colour or an active check,
 * plus small self-contained pieces: info rows, a status chip, the update button, a push toggle
 * that talks to the server itself, and the site button.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.AppVersionResponse
import com.telbevio.companion.data.api.MeResponse
import com.telbevio.companion.data.api.NotifyPrefsDto
import com.telbevio.companion.data.api.NotifyPrefsUpdateRequest
import com.telbevio.companion.data.api.PayLinkResponse
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.rememberAuthRepository
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.update.UpdateDownloadProgress
import com.telbevio.companion.util.localDate
import com.telbevio.companion.util.parseServerTime
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Как часто после открытия счёта спрашиваем сервер, сдвинулась ли дата окончания подписки. */
private const val PAY_POLL_MS = 15_000L

/**
 * Экран «Профиль»: держит состояния, которые показывает [ProfileScreenContent], грузит me() и
 * версию приложения, а после создания счёта раз в 15 секунд проверяет, продлена ли подписка.
 */
@Composable
fun ProfileScreen(
    padding: PaddingValues,
    onGoLogin: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenData: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenMoney: (isAdmin: Boolean) -> Unit,
    onReopenTour: () -> Unit,
) {
    // Both repositories are obtained here so that content and effects share the same instances.
    val authRepo = rememberAuthRepository()
    val botRepo = rememberBotRepository()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The clipboard is only passed through; copying is done inside ProfileScreenContent.
    val clipboard = LocalClipboardManager.current

    // Until the flows emit, the locally stored expiry and login read as null.
    val subExpiresState = authRepo.subscriptionExpiresFlow.collectAsState(initial = null)
    val loginState = authRepo.loginFlow.collectAsState(initial = null)
    // Server-side copies are kept apart from the local flows and stay null until takeMe receives a
    // successful response.
    val subExpiresSrvState = remember { mutableStateOf<String?>(null) }
    val subActiveSrvState = remember { mutableStateOf<Boolean?>(null) }
    val meSrvState = remember { mutableStateOf<MeResponse?>(null) }
    val payingState = remember { mutableStateOf(false) }
    val payErrorState = remember { mutableStateOf<String?>(null) }
    // Once true, this flag ends the polling loop below at its next check.
    val paymentConfirmedState = remember { mutableStateOf(false) }
    // This is the baseline the polled end date is compared against. Any difference counts as a
    // confirmed payment, including a change from null to a date.
    val expiresAtPayStartState = remember { mutableStateOf<String?>(null) }
    val payInfoState = remember { mutableStateOf<PayLinkResponse?>(null) }
    val appVerInfoState = remember { mutableStateOf<AppVersionResponse?>(null) }
    // A non-null progress value is what makes AppUpdateButton show the download view instead of a
    // button.
    val updProgressState = remember { mutableStateOf<Int?>(null) }
    // Holds done and total bytes in that order, as AppUpdateButton reads them.
    val updBytesState = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    val updReadyFileState = remember { mutableStateOf<File?>(null) }
    val updErrorState = remember { mutableStateOf<String?>(null) }
    val loggingOutState = remember { mutableStateOf(false) }

    // Серверные данные пользователя (refreshSubscription заодно сохраняет дату локально).
    fun takeMe(me: MeResponse) {
        // All three server states are written from one response, so they always describe the same
        // fetch.
        meSrvState.value = me
        subExpiresSrvState.value = me.subscription_expires_at
        subActiveSrvState.value = me.subscription_active
    }

    // The two requests run one after the other, so the version request waits for the account
    // request to finish. A non-Success result is dropped silently and leaves that state null.
    LaunchedEffect(Unit) {
        (authRepo.refreshSubscription() as? ApiResult.Success)?.let { takeMe(it.data) }
        (botRepo.appVersion() as? ApiResult.Success)?.let { appVerInfoState.value = it.data }
    }

    // Счёт создан: ждём, пока дата окончания подписки на сервере сдвинется.
    val payInfo = payInfoState.value
    // Keyed on the payment link: a new link cancels the running loop and starts a fresh one, and a
    // null link does nothing. Leaving composition also cancels the loop.
    LaunchedEffect(payInfo) {
        if (payInfo == null) return@LaunchedEffect
        // The flag is checked before each wait, so the first request goes out 15 seconds after the
        // link appears.
        while (!paymentConfirmedState.value) {
            delay(PAY_POLL_MS)
            // A failed request is simply retried on the next round; only successes update the
            // screen.
            val r = authRepo.refreshSubscription()
            if (r is ApiResult.Success) {
                takeMe(r.data)
                // Raw strings are compared, so any textual change in the end date ends the loop.
                if (r.data.subscription_expires_at != expiresAtPayStartState.value) {
                    paymentConfirmedState.value = true
                }
            }
        }
    }

    NeonBackground {
        // ProfileScreenContent's result is called at once with no arguments inside NeonBackground.
        ProfileScreenContent(
            padding = padding,
            subExpiresState = subExpiresState,
            loginState = loginState,
            subExpiresSrvState = subExpiresSrvState,
            subActiveSrvState = subActiveSrvState,
            meSrvState = meSrvState,
            payingState = payingState,
            payErrorState = payErrorState,
            paymentConfirmedState = paymentConfirmedState,
            expiresAtPayStartState = expiresAtPayStartState,
            payInfoState = payInfoState,
            appVerInfoState = appVerInfoState,
            updProgressState = updProgressState,
            updBytesState = updBytesState,
            updReadyFileState = updReadyFileState,
            updErrorState = updErrorState,
            loggingOutState = loggingOutState,
            context = context,
            scope = scope,
            clipboard = clipboard,
            botRepo = botRepo,
            authRepo = authRepo,
            onOpenMoney = onOpenMoney,
            onOpenSupport = onOpenSupport,
            onOpenHelp = onOpenHelp,
            onStartTour = onReopenTour,
            onOpenPersonalData = onOpenData,
            onOpenSecurity = onOpenSecurity,
            onLoggedOut = onGoLogin,
        )()
    }
}

/** Дата окончания подписки для показа: "dd.MM.yyyy" в поясе телефона. */
fun formatSubExpires(iso: String): String = localDate(iso)

/** Подписка активна, пока дата окончания в будущем; нечитаемая или пустая дата — нет. */
fun isSubActiveByDate(iso: String?): Boolean =
    parseServerTime(iso)?.isAfter(Instant.now()) == true

/** Цвет даты: нет данных — приглушённый, истекла — красный, 7 дней и меньше — янтарный. */
fun subExpiresColor(iso: String?): Color {
    // A missing or unreadable date returns the muted colour before any time arithmetic.
    val end = parseServerTime(iso) ?: return textMuted
    // The duration is negative once the end date is in the past.
    val left = Duration.between(Instant.now(), end)
    return when {
        left.isNegative -> neonRed
        // toDays truncates, so 7 days and 23 hours left still counts as amber while 8 full days is
        // green; a few hours left also gives amber.
        left.toDays() <= 7 -> neonAmber
        else -> neonGreen
    }
}

/** Подпись и значение одной строкой данных профиля. */
@Composable
fun InfoRow(label: String, value: String, color: Color = textPrimary) {
    // The label sits above the value, spaced apart, and the value uses the monospace font in the
    // given colour.
    Column {
        Text(label, color = textMuted, style = TextStyle(fontFamily = orbitron, fontSize = 9.sp, letterSpacing = 3.sp))
        Spacer(Modifier.height(4.dp))
        Text(value, color = color, style = TextStyle(fontFamily = shareTechMono, fontSize = 16.sp))
    }
}

/** Бейдж статуса подписки. */
@Composable
fun SubStatusChip(active: Boolean) {
    // One colour drives both the text and its 12%-alpha background.
    val color = if (active) neonGreen else neonRed
    Text(
        if (active) "АКТИВНА" else "НЕ АКТИВНА",
        color = color,
        style = TextStyle(fontFamily = orbitron, fontSize = 10.sp, letterSpacing = 1.5.sp),
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/**
 * Кнопка обновления: пока качается — прогресс, скачано — «УСТАНОВИТЬ», есть новее — «ОБНОВИТЬ»,
 * иначе строка с текущей версией.
 */
@Composable
fun AppUpdateButton(
    updateAvailable: Boolean,
    curVer: String,
    srvVer: String,
    progress: Int?,
    ready: Boolean,
    onClick: () -> Unit,
    bytes: Pair<Long, Long>?,
) {
    // The width is capped at 420 dp, matching the other profile cards.
    Column(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
        // Download progress takes precedence: while progress is non-null the bar is shown even if
        // no newer version is flagged.
        when {
            progress != null -> UpdateDownloadProgress(
                done = bytes?.first ?: 0L,
                total = bytes?.second ?: -1L,
                modifier = Modifier.fillMaxWidth(),
            )
            updateAvailable -> NeonButton(
                text = if (ready) "УСТАНОВИТЬ v$srvVer" else "ОБНОВИТЬ ДО v$srvVer",
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
            )
            else -> Text(
                "Версия $curVer — последняя",
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
            )
        }
    }
}

/** Общий переключатель пуш-уведомлений (notify_prefs.push_enabled). */
@Composable
fun NotifyGlobalCard() {
    // The card loads and saves its own preferences, independent of ProfileScreen's states.
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    var prefs by remember { mutableStateOf<NotifyPrefsDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once per repository instance. On failure prefs stays null, which leaves the switch off
    // and disabled.
    LaunchedEffect(repo) {
        (repo.notifyPrefs() as? ApiResult.Success)?.let { prefs = it.data }
    }
    Column(
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x0FFFFFFF))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("УВЕДОМЛЕНИЯ", color = textPrimary, style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 1.5.sp))
                Spacer(Modifier.height(3.dp))
                Text("Пуш о сделках и событиях бота", color = textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 11.sp))
            }
            Spacer(Modifier.width(12.dp))
            // The checked state comes only from server prefs, so a tap does not move the switch
            // until the save succeeds and prefs is replaced by the server's answer; on failure it
            // stays where it was.
            Switch(
                checked = prefs?.push_enabled ?: false,
                enabled = prefs != null,
                onCheckedChange = { want ->
                    error = null
                    scope.launch {
                        // The earlier error is cleared before this request, so only the latest
                        // attempt's message is shown.
                        when (val r = repo.saveNotifyPrefs(NotifyPrefsUpdateRequest(push_enabled = want))) {
                            is ApiResult.Success -> prefs = r.data
                            is ApiResult.Error -> error = r.message
                        }
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedTrackColor = neonCyan.copy(alpha = 0.55f),
                    checkedThumbColor = textPrimary,
                    uncheckedTrackColor = textMuted.copy(alpha = 0.25f),
                    uncheckedThumbColor = textMuted,
                ),
            )
        }
        // The error appears under the row and stays until the next toggle.
        error?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = neonRed, style = TextStyle(fontFamily = montserrat, fontSize = 11.sp))
        }
    }
}

/** Кнопка личного кабинета на сайте и копирование его адреса. */
@Composable
fun SiteButton(url: String, copied: Boolean, onOpen: () -> Unit, onCopy: () -> Unit) {
    // There are two separate tap zones: the text column opens the site, and the label on the right
    // copies the address. The copied state comes from the caller.
    Row(
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(neonCyan.copy(alpha = 0.07f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f).clickable(onClick = onOpen).padding(14.dp)) {
            Text("ЛИЧНЫЙ КАБИНЕТ НА САЙТЕ", color = neonCyan, style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 1.5.sp))
            Spacer(Modifier.height(3.dp))
            Text(url, color = textSecondary, style = TextStyle(fontFamily = shareTechMono, fontSize = 11.sp))
        }
        Text(
            if (copied) "СКОПИРОВАНО" else "КОПИРОВАТЬ",
            color = if (copied) neonGreen else textMuted,
            style = TextStyle(fontFamily = orbitron, fontSize = 9.sp, letterSpacing = 1.sp),
            modifier = Modifier.clickable(onClick = onCopy).padding(14.dp),
        )
    }
}
