/*
 * Holds the help guide's content and the composables that draw it. HELP is a fixed list of
 * HelpSection values, each with an icon, a title, a summary and a list of Block items. HelpScreen
 * keeps the index of the open section and passes it, along with onBack, to HelpScreenContent.
 * HelpSectionCard draws one section and, when expanded, hands each block to HelpBlock, which picks
 * a layout for each Block variant. HelpScreenHeader and HelpFooter supply the fixed text at the
 * top and bottom.
 */
package com.telbevio.companion.ui.help

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary

/** Разделы гайда «Как этим пользоваться» — по тому, что есть в приложении. */
internal val HELP: List<HelpSection> = listOf(
    HelpSection(
        "◈", "Главная и пары",
        "Карточки пар, запуск и остановка",
        listOf(
            Block.P("На главной — карточка на каждую торговую пару. Листай их вбок; тап открывает пару."),
            Block.Sub("Внутри пары"),
            Block.Pairs(listOf(
                "Сделки" to "история покупок и продаж",
                "Моделирование" to "прогон настроек по истории цены",
                "Сводка" to "статус бота и итоги пары",
            )),
            Block.Bullets(listOf(
                "START, STOP, RELOAD — с подтверждением, результат приходит через несколько секунд.",
                "Удаление пары продаёт остаток и закрывает пару.",
            )),
        ),
    ),
    HelpSection(
        "⚿", "Ключи бирж",
        "Личные данные: Bybit, KuCoin, MEXC",
        listOf(
            Block.P("Ключи для спотового бота заводятся в «Профиль» → «Личные данные». Ключ проверяется сразу при сохранении."),
            Block.Bullets(listOf(
                "Bybit: API Key и Secret, права «Чтение и запись», отметь «Спот — Торговля».",
                "KuCoin: API Key, Secret и Passphrase — пароль ключа, который ты задаёшь сам.",
                "MEXC: ключ можно сохранить на будущее.",
            )),
            Block.Warn("Вывод не включай и IP не привязывай: такой ключ Bybit держит 90 дней — напомним заранее."),
        ),
    ),
    HelpSection(
        "₮", "Подписка и счёт",
        "Продление, оплата, мой счёт",
        listOf(
            Block.P("Дата окончания подписки и её статус — в «Профиле». Продление на 30 дней: счёт откроется в браузере, оплата криптовалютой."),
            Block.P("После оплаты статус обновится сам — приложение проверяет раз в 15 секунд."),
            Block.Sub("МОЙ СЧЁТ"),
            Block.P("Баланс, пополнение, сделки по месяцам и движения по счёту."),
        ),
    ),
    HelpSection(
        "⚑", "Безопасность",
        "Отпечаток, пароль, устройство",
        listOf(
            Block.Bullets(listOf(
                "Вход по отпечатку или PIN — тумблер в «Безопасности».",
                "Смена пароля и сброс устройства (HWID) — по коду, код приходит в «Сообщения».",
            )),
        ),
    ),
)

/** «Как этим пользоваться»: раскрывающиеся разделы гайда; открыт не больше одного. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    // open holds one index. It starts at -1, before any section is chosen, so it matches no card.
    // remember keeps it across recompositions but not once the screen leaves composition.
    val open = remember { mutableIntStateOf(-1) }
    NeonBackground {
        // The state object itself is passed down, so HelpScreenContent can both read it and change
        // it.
        HelpScreenContent(onBack, open)
    }
}

/** Шапка гайда: «назад» и заголовок. */
@Composable
internal fun HelpScreenHeader(onBack: () -> Unit) {
    // 18dp of bottom padding separates the header from the first section card.
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        // padding comes after clickable, so the 4dp above and below the label is part of the tap
        // area.
        Text(
            "←  Назад",
            color = neonCyan,
            style = TextStyle(fontSize = 14.sp, fontFamily = montserrat),
            modifier = Modifier.clickable { onBack() }.padding(vertical = 4.dp),
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "КАК ЭТИМ ПОЛЬЗОВАТЬСЯ",
            color = neonCyan,
            style = TextStyle(fontSize = 18.sp, fontFamily = orbitron, letterSpacing = 3.sp),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Инструкция по всему приложению простыми словами",
            color = textSecondary,
            style = TextStyle(fontSize = 12.sp, fontFamily = montserrat),
        )
    }
}

/** Карточка раздела: заголовок и кратко; раскрытая — ещё и блоки раздела. */
@Composable
internal fun HelpSectionCard(index: Int, section: HelpSection, expanded: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. The 12dp bottom padding is a gap outside the card, clip and
    // clickable follow the rounded shape, the 14dp padding sits inside, and animateContentSize
    // animates the height change when blocks appear or vanish. An expanded card gets a stronger
    // fill (0.08 against 0.04 alpha) and border (0.35 against 0.15).
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(neonCyan.copy(alpha = if (expanded) 0.08f else 0.04f))
            .border(1.dp, neonCyan.copy(alpha = if (expanded) 0.35f else 0.15f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp)
            .animateContentSize(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(section.icon, color = neonPink, style = TextStyle(fontSize = 20.sp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title column whatever width is left after the icon and the
            // spacer.
            Column(Modifier.weight(1f)) {
                // index is zero-based, so the first section is labelled «1. Главная и пары».
                Text(
                    "${index + 1}. ${section.title}",
                    color = textPrimary,
                    style = TextStyle(fontFamily = montserrat, fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
                )
                Text(section.summary, color = textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 12.sp))
            }
        }
        // Blocks are composed only while the card is expanded; collapsing removes them from the
        // tree rather than hiding them.
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            // Blocks render in the order they appear in section.blocks.
            section.blocks.forEach { HelpBlock(it) }
        }
    }
}

/** Последний элемент списка. */
@Composable
internal fun HelpFooter() {
    // A plain muted note with 8dp of top padding and no click handling.
    Text(
        "Бот работает на сервере круглосуточно и управляется из этого приложения.",
        color = textMuted,
        style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Chooses one layout for each Block variant; the when covers P, Sub, Bullets, Pairs, Warn and Art.
 * Every text variant except Sub uses the shared body style.
 */
@Composable
private fun HelpBlock(block: Block) {
    // body sets lineHeight to 19sp, so wrapped lines in paragraphs, bullets, pairs and warnings
    // keep even spacing.
    val body = TextStyle(fontFamily = montserrat, fontSize = 13.sp, lineHeight = 19.sp)
    // Warn gets 6dp of padding outside its amber-tinted rounded box and 10dp inside, because one
    // padding comes before the clip and background and the other after. Art draws no text, only a
    // 4dp bar with a cyan-to-pink gradient.
    when (block) {
        is Block.P -> Text(block.text, color = textSecondary, style = body, modifier = Modifier.padding(vertical = 4.dp))
        is Block.Sub -> Text(
            block.text,
            color = neonCyan,
            style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 2.sp),
            modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
        )
        is Block.Bullets -> Column(Modifier.padding(vertical = 4.dp)) {
            // Each bullet item becomes its own Text, prefixed with «• ».
            block.items.forEach { Text("• $it", color = textSecondary, style = body) }
        }
        is Block.Pairs -> Column(Modifier.padding(vertical = 4.dp)) {
            // Each pair is a Row split 40/60 by weight: the name on the left in textPrimary and
            // the value on the right in textSecondary. For example, «Сделки» gets 0.4 of the width
            // and its description gets 0.6.
            block.rows.forEach { (name, value) ->
                Row {
                    Text(name, color = textPrimary, style = body, modifier = Modifier.weight(0.4f))
                    Text(value, color = textSecondary, style = body, modifier = Modifier.weight(0.6f))
                }
            }
        }
        is Block.Warn -> Text(
            block.text,
            color = neonAmber,
            style = body,
            modifier = Modifier
                .padding(vertical = 6.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(neonAmber.copy(alpha = 0.08f))
                .padding(10.dp),
        )
        is Block.Art -> Spacer(
            Modifier
                .padding(vertical = 8.dp)
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Brush.horizontalGradient(listOf(neonCyan, neonPink))),
        )
    }
}
