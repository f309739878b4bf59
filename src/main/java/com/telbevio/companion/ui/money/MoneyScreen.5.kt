package com.telbevio.companion.ui.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary

// Explains that topped-up money cannot be withdrawn; "continue" stays disabled until the user ticks the checkbox.
@Composable
private fun NoReturnGate(s: MoneyStateDto, onAccept: () -> Unit) {
    // Held with plain remember, so the tick starts false each time this gate enters composition
    // and is not kept across recreation; the user must confirm again.
    var checked by remember { mutableStateOf(false) }
    GlassCard(accent = neonAmber) {
        Caps("прежде чем пополнять", color = neonAmber)
        Gap(12)
        // fee_rate_pct is printed exactly as received, with a percent sign added after it.
        Bullet("Деньги со счёта уходят только на долю сервиса — ${s.fee_rate_pct}% от того, что бот заработал.")
        Bullet("Вывести их обратно нельзя. Пополнил — значит оплатил сервис вперёд.", strong = true)
        Bullet("Месяц без прибыли — не списывается ничего. Баланс не сгорает и срока не имеет.")
        Bullet("Пополнять вперёд необязательно: можно платить раз в месяц по счёту.")
        Bullet("Сейчас можно положить до ${money(s.can_topup)} USDT — это три месяца по твоему доходу.")
        Gap(8)
        // The whole row toggles the same flag as the checkbox, so tapping the label also ticks or
        // unticks it.
        Row(
            Modifier.fillMaxWidth().clickable { checked = !checked },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = { checked = it },
                colors = CheckboxDefaults.colors(checkedColor = neonAmber, uncheckedColor = textMuted, checkmarkColor = Color.Black),
            )
            Text(
                "Понял: вывести обратно нельзя",
                color = textPrimary, style = TextStyle(fontSize = 13.sp, fontFamily = montserrat),
            )
        }
        Gap(10)
        // onAccept is passed as is; only the enabled flag ties it to the tick, so unticking
        // disables the button again.
        ActionButton(
            text = "Продолжить", onClick = onAccept, modifier = Modifier.fillMaxWidth(),
            tint = neonAmber, filled = true, enabled = checked,
        )
    }
}
