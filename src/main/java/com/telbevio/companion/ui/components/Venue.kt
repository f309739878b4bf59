/*
 * Maps an exchange key to a display label and accent color, and draws them as pill-shaped Compose
 * widgets: a small read-only badge and a row of selectable chips. Both widgets send the key
 * through the same two lookups, so a key that matches neither explicit branch gets the else-branch
 * label and color. The chip row holds no state. It compares each option with the caller's selected
 * value and reports taps through callbacks, so the caller must keep the selection and pass it back
 * in.
 */
package com.telbevio.companion.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextSecondary

val MexcGold = Color(0xFFF5C84B)
val KucoinGreen = Color(0xFF24D39B)
val BybitOrange = Color(0xFFF7A600)

/**
 * Matching is exact and case-sensitive. Any other key, including an unknown or differently cased
 * one, gets the fallback label, so this never fails but can mislabel.
 */
fun venueLabel(exchange: String): String = when (exchange) {
    "kucoin" -> "KuCoin"
    "bybit" -> "Bybit"
    else -> "MEXC"
}

/**
 * Mirrors venueLabel branch for branch so that each key's label and color stay paired. A new venue
 * has to be added to both functions.
 */
private fun venueColor(exchange: String): Color = when (exchange) {
    "kucoin" -> KucoinGreen
    "bybit" -> BybitOrange
    else -> MexcGold
}

@Composable
fun VenueBadge(exchange: String, modifier: Modifier = Modifier) {
    val c = venueColor(exchange)
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the badge is
    // a full pill whatever the text width. The border is the label tint at 45% alpha.
    Text(
        text = venueLabel(exchange).uppercase(),
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .border(1.dp, c.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = c,
        style = TextStyle(fontSize = 8.sp, fontFamily = Orbitron, letterSpacing = 1.sp),
    )
}

/**
 * Equal-width venue segmented chips. When an entry's [enabled] is false, taps
 * on it are ignored and its label is dimmed. When [note] returns a text for an
 * entry, the chip is shown as locked: its label is dimmed, the note renders on
 * a single line beneath the label, and taps go to [onLockedTap] instead of
 * [onSelect].
 */
@Composable
fun VenueChips(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: (String) -> Boolean = { true },
    note: (String) -> String? = { null },
    onLockedTap: (String) -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Pair is destructured as (value, label). The value is compared with selected and
        // passed to the callbacks, while the label is only displayed. Duplicate values would all
        // show as selected at once.
        options.forEach { (value, label) ->
            val on = value == selected
            // "all" is tinted with the theme cyan rather than a venue color. Without this check it
            // would fall into venueColor's fallback.
            val c = if (value == "all") NeonCyan else venueColor(value)
            // ok switches clickable off entirely, so a chip that is both disabled and locked
            // ignores taps and onLockedTap never fires.
            val ok = enabled(value)
            // A lock outranks selection. A locked chip equal to selected gets the faint 12% border
            // and no fill, so it never looks selected.
            val lock = note(value)
            // weight(1f) splits the width left after the 6 dp gaps equally. For example, three
            // options in a 300 dp row each get (300 − 12) / 3 = 96 dp. Locked chips drop their
            // vertical padding from 9 dp to 5 dp, which leaves room for the note line.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .border(
                        1.dp,
                        when {
                            lock != null -> c.copy(alpha = 0.12f)
                            on -> c.copy(alpha = 0.7f)
                            else -> c.copy(alpha = 0.22f)
                        },
                        RoundedCornerShape(50),
                    )
                    .background(if (on && lock == null) c.copy(alpha = 0.14f) else Color.Transparent)
                    .clickable(enabled = ok) { if (lock != null) onLockedTap(value) else onSelect(value) }
                    .padding(
                        vertical = if (lock != null) 5.dp else 9.dp,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = label,
                        color = when {
                            // Disabled or locked is checked first, so the selected tint c shows
                            // only on a chip that is enabled, unlocked and selected.
                            !ok || lock != null -> TextSecondary.copy(alpha = 0.38f)
                            on -> c
                            else -> TextSecondary
                        },
                        style = TextStyle(fontSize = 11.sp, fontFamily = Orbitron, letterSpacing = 1.sp),
                    )
                    if (lock != null) {
                        // Kept to a single unwrapped line under the label.
                        Text(
                            text = lock,
                            color = TextSecondary.copy(alpha = 0.42f),
                            style = TextStyle(
                                fontSize = 8.5.sp, fontFamily = Montserrat,
                                letterSpacing = 0.4.sp,
                            ),
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
