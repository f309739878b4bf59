package com.telbevio.companion.ui.tour

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.NeonButtonStyle
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonBg
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import kotlin.math.roundToInt

/**
 * Оверлей обучения поверх всего приложения: приглашение ([Tour.intro]), шаги с подсветкой цели
 * ([Tour.active]) и финал с салютом ([Tour.finale]).
 */
@Composable
fun TourHost() {
    val ctx = LocalContext.current
    when {
        Tour.intro -> TourIntro(
            resume = remember { Tour.resumeIndex(ctx) },
            onStart = { Tour.start(it) },
            onLater = { Tour.intro = false },
            onNever = { Tour.markDone(ctx); Tour.intro = false },
        )
        Tour.active -> Tour.step?.let { TourSpotlight(it, onClose = { Tour.remember(ctx); Tour.stop() }) }
        Tour.finale -> TourFinale(onDone = { Tour.markDone(ctx); Tour.finale = false })
    }
}

/** Перехватывает все касания: то, что под ним, недоступно. */
private fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
}

@Composable
private fun TourIntro(resume: Int, onStart: (Int) -> Unit, onLater: () -> Unit, onNever: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(neonBg.copy(alpha = 0.82f)).blockTouches(),
        contentAlignment = Alignment.Center,
    ) {
        TourCard(Modifier.padding(24.dp)) {
            Text("ОБУЧЕНИЕ", color = neonCyan,
                style = TextStyle(fontFamily = orbitron, fontSize = 16.sp, letterSpacing = 3.sp))
            Spacer(Modifier.height(10.dp))
            Text(
                "Коротко покажу, где что находится: главная, карточка пары, экран пары, " +
                    "настройки, сообщения и профиль. Займёт пару минут, с твоими деньгами " +
                    "ничего не делается.",
                color = textSecondary, style = TextStyle(fontFamily = montserrat, fontSize = 13.sp),
            )
            Spacer(Modifier.height(8.dp))
            Text(TOUR_CHAPTERS.joinToString(" · "), color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.sp))
            Spacer(Modifier.height(16.dp))
            if (resume > 0) {
                NeonButton("Продолжить с шага ${resume + 1}", { onStart(resume) }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
            }
            NeonButton(if (resume > 0) "Начать заново" else "Начать", { onStart(0) }, Modifier.fillMaxWidth(),
                style = if (resume > 0) NeonButtonStyle.Warning else NeonButtonStyle.Primary)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TourLink("Позже", textSecondary, onLater)
                TourLink("Не предлагать", textMuted, onNever)
            }
        }
    }
}

@Composable
private fun TourSpotlight(step: TourStep, onClose: () -> Unit) {
    val density = LocalDensity.current
    var origin by remember { mutableStateOf(Offset.Zero) }
    val pad = with(density) { 6.dp.toPx() }
    // Цель шага в координатах оверлея; null — цели нет или она ещё не на экране.
    val hole = step.target?.let { Tour.targets[it] }?.translate(-origin)?.inflate(pad)
    val anim = remember { Animatable(Rect.Zero, Rect.VectorConverter) }
    var placed by remember { mutableStateOf(false) }
    LaunchedEffect(hole) {
        // Первая цель встаёт сразу, дальше дырка переезжает к новой.
        if (hole != null && !placed) { anim.snapTo(hole); placed = true } else animateHole(hole, anim)
    }
    val shown = if (hole != null && placed) anim.value else null
    val accent = if (step.danger) neonRed else neonCyan

    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInRoot() }) {
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }
        Canvas(Modifier.fillMaxSize()) {
            val path = Path().apply {
                if (shown != null) addRoundRect(androidx.compose.ui.geometry.RoundRect(shown, CornerRadius(14.dp.toPx())))
            }
            clipPath(path, ClipOp.Difference) { drawRect(neonBg.copy(alpha = 0.78f)) }
            if (shown != null) drawRoundRect(accent, shown.topLeft, shown.size, CornerRadius(14.dp.toPx()),
                style = Stroke(2.dp.toPx()))
        }
        // Касания: на шаге TAP дырка пропускает их к цели, остальное закрыто.
        if (step.action == TourAction.TAP && shown != null) {
            Blocker(0f, 0f, w, shown.top)
            Blocker(0f, shown.bottom, w, h)
            Blocker(0f, shown.top, shown.left, shown.bottom)
            Blocker(shown.right, shown.top, w, shown.bottom)
        } else {
            Box(Modifier.fillMaxSize().blockTouches())
        }
        // Карточка с текстом — с той стороны, где больше места.
        val cardOnTop = shown != null && shown.center.y > h / 2
        Box(
            Modifier.fillMaxSize().systemBarsPadding().padding(16.dp),
            contentAlignment = if (cardOnTop) Alignment.TopCenter else Alignment.BottomCenter,
        ) {
            TourCard(Modifier.widthIn(max = 440.dp)) {
                val n = TOUR_STEPS.indexOf(step)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${TOUR_CHAPTERS.getOrElse(step.chapter) { "" }.uppercase()} · ${n + 1}/${TOUR_STEPS.size}",
                        color = textMuted, modifier = Modifier.weight(1f),
                        style = TextStyle(fontFamily = orbitron, fontSize = 10.sp, letterSpacing = 2.sp),
                    )
                    TourLink("✕", textMuted, onClose)
                }
                Spacer(Modifier.height(6.dp))
                Text(step.title, color = accent, style = TextStyle(fontFamily = orbitron, fontSize = 15.sp))
                Spacer(Modifier.height(6.dp))
                Text(step.desc, color = textPrimary, style = TextStyle(fontFamily = montserrat, fontSize = 13.sp))
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (n > 0) TourLink("Назад", textSecondary) { Tour.back() }
                    Spacer(Modifier.weight(1f))
                    when (step.action) {
                        TourAction.NEXT -> NeonButton(if (n == TOUR_STEPS.lastIndex) "Готово" else "Далее", { Tour.next() },
                            Modifier.width(170.dp))
                        TourAction.GO -> NeonButton(step.goLabel, {
                            Tour.next()
                            step.go?.let { Tour.navigate(it) }
                        }, Modifier.width(200.dp))
                        TourAction.TAP -> Text("Нажми на подсвеченное", color = neonAmber,
                            style = TextStyle(fontFamily = montserrat, fontSize = 12.sp))
                    }
                }
            }
        }
    }
}

@Composable
private fun Blocker(left: Float, top: Float, right: Float, bottom: Float) {
    if (right <= left || bottom <= top) return
    val density = LocalDensity.current
    Box(
        Modifier
            .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
            .size(with(density) { (right - left).toDp() }, with(density) { (bottom - top).toDp() })
            .blockTouches()
    )
}

@Composable
private fun TourFinale(onDone: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(neonBg.copy(alpha = 0.85f)).blockTouches(),
        contentAlignment = Alignment.Center,
    ) {
        SparkBurst(Modifier.fillMaxSize())
        TourCard(Modifier.padding(24.dp)) {
            Text("ГОТОВО!", color = neonCyan, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                style = TextStyle(fontFamily = orbitron, fontSize = 20.sp, letterSpacing = 3.sp))
            Spacer(Modifier.height(10.dp))
            Text(
                "Обучение пройдено. Пройти его заново можно в любой момент: Профиль → «Обучение».",
                color = textSecondary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                style = TextStyle(fontFamily = montserrat, fontSize = 13.sp),
            )
            Spacer(Modifier.height(16.dp))
            NeonButton("Отлично", onDone, Modifier.fillMaxWidth(), style = NeonButtonStyle.Success)
        }
    }
}

@Composable
private fun TourCard(modifier: Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier
            .widthIn(max = 440.dp)
            .clip(shape)
            .background(neonPanel)
            .border(1.dp, neonCyan.copy(alpha = 0.45f), shape)
            .blockTouches()
            .padding(16.dp)
    ) { content() }
}

@Composable
private fun TourLink(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text, color = color,
        style = TextStyle(fontFamily = montserrat, fontSize = 13.sp),
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}
