/*
 * Shows an offer to update the app as a card pinned to the bottom of a dimmed full-screen overlay.
 * It asks for the latest version only while controls are allowed and no offer is stored or
 * dismissed. UpdatePrompt reads and writes the shared UpdatePromptState (offer, dismissed), passes
 * the card its download progress, ready flag and hint, and runs a coroutine that downloads and
 * installs when the card's button is pressed. UpdateCard holds no state: it draws those values and
 * reports its two taps back. isNewer trims the server version string, parses it as an integer and
 * returns true only if it is greater than the installed version code.
 */
package com.telbevio.companion.ui.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.BuildConfig
import com.telbevio.companion.data.api.AppVersionResponse
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import com.telbevio.companion.update.ApkUpdater
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** true, если код версии с сервера (после trim) — число больше [mine]. */
fun isNewer(server: String?, mine: Int = BuildConfig.VERSION_CODE): Boolean =
    server?.trim()?.toIntOrNull()?.let { it > mine } == true

/**
 * Предложение обновить приложение.
 *
 * Пока [controls] и предложение не отклонено, спрашивает у бэка последнюю версию; найденное
 * предложение показывает карточкой [UpdateCard] поверх экрана. «ОБНОВИТЬ» скачивает APK
 * с прогрессом и открывает установщик (или настройку разрешения на установку).
 */
@Composable
fun UpdatePrompt(controls: Boolean) {
    val repo = rememberBotRepository()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set just before a download starts and cleared as soon as it returns. While it is non-null,
    // onUpdate ignores further presses and the card shows the progress view instead of its
    // buttons.
    var progress by remember { mutableStateOf<Pair<Long, Long>?>(null) } // (downloaded, total)
    // Set once an APK file is present, which changes the button label to «УСТАНОВИТЬ». Nothing
    // here resets it, so the label stays even after a failed install.
    var ready by remember { mutableStateOf(false) }
    // Подсказка для пользователя (null — её нет).
    var hint by remember { mutableStateOf<String?>(null) }

    // Спрашиваем latest, только если ещё нечего показывать:
    //   • уже есть offer → карточка и так на экране;
    //   • уже нажато «Позже» → не предлагать снова.
    val shouldCheck = controls && !UpdatePromptState.dismissed && UpdatePromptState.offer == null
    // Once onOffer stores an offer, or the user dismisses the card, shouldCheck is false. The
    // effect is then no longer active, so it asks for the latest version at most until something
    // is found or declined.
    UpdateAvailabilityEffect(
        active = shouldCheck,
        load = { repo.latestApp() },
        onOffer = { UpdatePromptState.offer = it },
    )

    // Карточка — полноэкранный оверлей с полупрозрачным скримом, прижатая к низу.
    val offer = UpdatePromptState.offer
    // If controls turns false, the card hides but the offer is kept. It reappears when controls is
    // true again, without a new request.
    val visible = controls && offer != null && !UpdatePromptState.dismissed
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + slideInVertically { it / 3 },
        exit = fadeOut() + slideOutVertically { it / 3 },
    ) {
        // After «Позже» clears the offer, the exit animation can still recompose this content with
        // offer null. Returning here avoids that case and lets offer be smart-cast to non-null
        // below.
        if (offer == null) return@AnimatedVisibility
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000)),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Pressing «Позже» sets dismissed and clears the offer. Both shouldCheck and visible
            // then turn false for as long as UpdatePromptState keeps those values.
            UpdateCard(
                offer = offer,
                bytes = progress,
                ready = ready,
                hint = hint,
                onUpdate = {
                    // Уже качается — повторно не запускаем.
                    if (progress != null) return@UpdateCard
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        // Файл определяется версией: уже скачанный APK ставим сразу, иначе качаем;
                        // после — установка или подсказка.
                        val got = ApkUpdater.updateFile(context, offer.version)
                        if (!got.exists()) {
                            // Свежая попытка: сбрасываем прошлую подсказку и показываем прогресс.
                            hint = null
                            // The placeholder pair (0, -1) makes progress non-null at once. This
                            // blocks a second press and shows the progress view before the first
                            // onProgress callback replaces it.
                            progress = 0L to -1L
                            val ok = ApkUpdater.download(
                                apkUrl = offer.url,
                                target = got,
                                onProgress = { d, t -> progress = d to t },
                            )
                            // Cleared on both success and failure so the buttons come back. After
                            // a failure the next press starts again from the exists check.
                            progress = null
                            if (!ok) {
                                hint = "Не скачалось — проверь интернет и нажми ещё раз."
                                return@launch
                            }
                        }
                        // Reached both after a fresh download and when the file already existed.
                        // For example, a press after the permission hint skips the download and
                        // lands straight here.
                        ready = true
                        if (ApkUpdater.canInstall(context)) {
                            // A false result leaves ready true, so the retry button reads
                            // «УСТАНОВИТЬ».
                            if (!ApkUpdater.install(context, got)) {
                                hint = "Установщик не открылся — нажми ещё раз."
                            }
                        } else {
                            // Нет разрешения на установку — подсказываем и открываем его настройку.
                            hint = "Разреши установку для TelbeVio в открывшейся настройке и нажми «УСТАНОВИТЬ» ещё раз."
                            // The coroutine ends after opening the settings. Installation
                            // continues only when the user presses «УСТАНОВИТЬ» again, which finds
                            // the existing file and goes directly to canInstall.
                            ApkUpdater.openInstallPermissionSettings(context)
                        }
                    }
                },
                onLater = {
                    UpdatePromptState.dismissed = true
                    UpdatePromptState.offer = null
                },
            )
        }
    }
}

/** Карточка предложения: версия, описание, подсказка и прогресс скачивания либо кнопки. */
@Composable
fun UpdateCard(
    offer: AppVersionResponse,
    bytes: Pair<Long, Long>?,
    ready: Boolean,
    hint: String?,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // Modifier order matters here. System-bar and 16 dp outer padding come before the width cap,
    // so they form a margin outside the card. Clip, background and border share the 26 dp shape,
    // and the last 22 dp padding sits inside the border.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(16.dp)
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF111A22), Color(0xFF0A0F14))))
            .border(1.dp, Brush.linearGradient(listOf(neonCyan.copy(0.7f), neonPink.copy(0.7f))), RoundedCornerShape(26.dp))
            .padding(horizontal = 22.dp, vertical = 22.dp),
    ) {
        Text(
            "НОВАЯ ВЕРСИЯ",
            color = neonCyan,
            style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 3.sp),
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "TelbeVio",
                color = textPrimary,
                style = TextStyle(fontFamily = montserrat, fontSize = 22.sp, letterSpacing = 1.sp),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "v${offer.version}",
                color = neonPink,
                style = TextStyle(fontFamily = shareTechMono, fontSize = 16.sp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Вышло обновление. Установка займёт минуту — пары, настройки и история сохранятся. Что изменилось — в профиле, «Что нового».",
            color = textSecondary,
            style = TextStyle(fontFamily = montserrat, fontSize = 13.sp, lineHeight = 19.sp),
        )
        // The hint appears only when UpdatePrompt sets one, and a new download attempt clears it.
        if (hint != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                hint,
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, lineHeight = 17.sp),
            )
        }
        Spacer(Modifier.height(18.dp))
        // While bytes is non-null, neither «ОБНОВИТЬ» nor «Позже» is composed, so the user can
        // neither restart nor dismiss during a download.
        if (bytes != null) {
            UpdateDownloadProgress(
                done = bytes.first,
                total = bytes.second,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Не закрывай приложение — как скачается, сразу откроется установка.",
                color = textSecondary,
                style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, lineHeight = 17.sp),
            )
        } else {
            // The label follows ready: «ОБНОВИТЬ» until an APK file exists, then «УСТАНОВИТЬ».
            // Both labels call the same onUpdate.
            NeonButton(
                text = if (ready) "УСТАНОВИТЬ" else "ОБНОВИТЬ",
                onClick = onUpdate,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            // clickable is applied before padding, so the 10 dp padding is part of the tap area
            // around the short «Позже» text.
            Text(
                "Позже",
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 13.sp),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(onClick = onLater)
                    .padding(10.dp),
            )
        }
    }
}
