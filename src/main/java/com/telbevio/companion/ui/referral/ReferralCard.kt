/*
 * Renders a referral invitation card with a link the user can open or copy and, when signed in, a
 * way to claim that they registered through it. The referral data comes from the preview argument,
 * or else from a repository fetch while signed in. It is held in local state together with a busy
 * flag and a one-line note. The link and the month badge are derived from that data with
 * fallbacks, and its status picks one of four footers. The claim footer posts through the
 * repository, sets the returned status locally, then refetches, and writes any server detail or
 * error into the note at the bottom.
 */
package com.telbevio.companion.ui.referral

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.ReferralInfoDto
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import com.telbevio.companion.util.localDate
import kotlinx.coroutines.launch

/** Ссылка по умолчанию, пока сервер не прислал свою. */
const val REFERRAL_URL_DEFAULT = "https://www.bybit.com/invite?ref=REFERRAL_CODE"

/**
 * The clip and the gradient border both use this one shape, so the outline follows the clipped
 * corners exactly.
 */
private val CardShape = RoundedCornerShape(20.dp)

/**
 * Карточка реферального приглашения Bybit: ссылка, копирование и
 * заявка о регистрации по ссылке со статусом от сервера.
 */
@Composable
fun ReferralCard(
    modifier: Modifier = Modifier,
    signedIn: Boolean = true,
    /** Если данные уже есть — не запрашивать API повторно. */
    preview: ReferralInfoDto? = null,
) {
    // The repository serves both the info fetch and the claim post below.
    val repo = rememberBotRepository()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Click handlers are not coroutines, so the claim request is launched in this scope, which is
    // tied to the card's place in the composition.
    val scope = rememberCoroutineScope()

    // Seeded from the preview. The initial fetch or a claim response may replace it later, and
    // every derived value below recomputes from it.
    var info by remember { mutableStateOf(preview) }
    // True while a claim request is in flight. It disables the claim text so a second tap cannot
    // send a duplicate request.
    var busy by remember { mutableStateOf(false) }
    // Holds the last feedback message, either from copying or from the server. It is replaced by
    // the next message rather than cleared on a timer.
    var note by remember { mutableStateOf<String?>(null) }

    // Keyed on signedIn, so the fetch runs again when the user signs in. A supplied preview
    // suppresses it entirely, and a non-success result leaves info unchanged.
    LaunchedEffect(signedIn) {
        if (signedIn && preview == null) {
            (repo.referral() as? ApiResult.Success)?.data?.let { info = it }
        }
    }

    // A null or blank server URL falls back to the default, so the open and copy actions always
    // have a link.
    val url = info?.url?.takeIf { it.isNotBlank() } ?: REFERRAL_URL_DEFAULT
    // Adds 15 days before integer division by 30, which rounds to the nearest month. With the
    // 182-day fallback: (182 + 15) / 30 = 197 / 30 = 6. With 30 days: 45 / 30 = 1. With 0 days the
    // badge shows 0.
    val months = ((info?.referral_days ?: 182) + 15) / 30

    Column(
        modifier = modifier
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .clip(CardShape)
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF0F1820), Color(0xFF140E1A)),
                ),
            )
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(neonCyan.copy(alpha = 0.45f), neonPink.copy(alpha = 0.45f)),
                ),
                CardShape,
            )
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "BYBIT · ПРИГЛАШЕНИЕ",
                modifier = Modifier.weight(1f),
                color = neonCyan,
                style = TextStyle(
                    fontFamily = orbitron,
                    fontSize = 10.sp,
                    letterSpacing = 2.sp,
                ),
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.horizontalGradient(listOf(neonCyan, neonPink)))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                // Shows the same rounded month count that the signed-in description uses.
                Text(
                    "+$months МЕС.",
                    color = Color(0xFF06080C),
                    style = TextStyle(
                        fontFamily = shareTechMono,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // Signed-out users get fixed wording and are pointed to the profile action, because the
        // claim row below is only composed when signedIn is true.
        Text(
            if (signedIn) "Полгода без комиссии 20%" else "Ещё нет аккаунта на Bybit?",
            color = textPrimary,
            style = TextStyle(fontFamily = montserrat, fontSize = 18.sp, fontWeight = FontWeight.Light),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (signedIn) {
                "Зарегистрируйся на Bybit по нашей ссылке — бот будет работать бесплатно $months месяцев. " +
                    "Без ссылки — только месяц."
            } else {
                "Зарегистрируйся по нашей ссылке — бот будет работать полгода " +
                    "без комиссии 20%. После регистрации нажми в профиле " +
                    "«Я зарегистрировался по ссылке» — подарок подтвердит " +
                    "владелец сервиса."
            },
            color = textSecondary,
            style = TextStyle(fontFamily = montserrat, fontSize = 12.5.sp, lineHeight = 18.sp),
        )

        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(neonCyan.copy(alpha = 0.22f), neonPink.copy(alpha = 0.22f)),
                        ),
                    )
                    .border(1.dp, neonCyan.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .clickable {
                        // Wrapped in runCatching so that a missing handler for the URI, which
                        // makes startActivity throw, is silently ignored instead of crashing the
                        // card.
                        runCatching {
                            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the local
                            // context is not an Activity.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 11.dp),
            ) {
                Text(
                    "ОТКРЫТЬ BYBIT",
                    color = textPrimary,
                    style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 1.5.sp),
                )
            }
            Text(
                "Скопировать",
                modifier = Modifier
                    .clickable {
                        // Copies the same resolved URL that the open button uses, including the
                        // fallback.
                        clipboard.setText(AnnotatedString(url))
                        // Confirms the copy through the shared note line at the bottom of the
                        // card.
                        note = "Ссылка скопирована"
                    }
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
            )
        }

        if (signedIn) {
            Spacer(Modifier.height(12.dp))
            // A missing status is treated as "none". Any value other than the three named statuses
            // falls through to the claim action.
            when (info?.status ?: "none") {
                "approved" -> {
                    // When free_until is absent the message just omits the date suffix.
                    val until = info?.free_until?.let { localDate(it) }
                    Text(
                        "🎁 Подарок получен" + (if (until != null) " — бесплатно до $until" else ""),
                        color = neonGreen,
                        style = TextStyle(fontFamily = montserrat, fontSize = 12.5.sp),
                    )
                }
                "pending" -> Text(
                    "Владелец сервиса проверяет приглашение — подарок придёт сообщением.",
                    color = neonAmber,
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.5.sp),
                )
                "rejected" -> Text(
                    "Регистрация по ссылке не подтвердилась.",
                    color = textMuted,
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.5.sp),
                )
                else -> Text(
                    if (busy) "Отправляем…" else "Я зарегистрировался по ссылке →",
                    modifier = Modifier.clickable(enabled = !busy) {
                        // Set before launching the request so the very next recomposition already
                        // shows "sending" and disables the click.
                        busy = true
                        scope.launch {
                            when (val r = repo.referralClaim()) {
                                is ApiResult.Success -> {
                                    // A blank detail becomes null, which also clears any earlier
                                    // note such as the copy confirmation.
                                    note = r.data.detail.takeIf { it.isNotBlank() }
                                    // Applies the returned status right away, creating a minimal
                                    // record with the current URL if nothing was fetched yet, so
                                    // the footer switches branch before the refetch finishes.
                                    info = (info ?: ReferralInfoDto(url = url)).copy(status = r.data.status)
                                    // Подтянем свежие дату/статус с сервера.
                                    (repo.referral() as? ApiResult.Success)?.data?.let { info = it }
                                }
                                is ApiResult.Error -> note = r.message
                            }
                            // Reached after both success and error, so the claim text becomes
                            // usable again whenever the request does not move the status out of
                            // the claim branch.
                            busy = false
                        }
                    },
                    color = neonCyan,
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.5.sp),
                )
            }
        }

        // Shown only while a note exists. It sits below every footer variant and also appears for
        // signed-out users after a copy.
        note?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it,
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.5.sp, lineHeight = 16.sp),
            )
        }
    }
}
