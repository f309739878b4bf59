package com.telbevio.companion.ui.money

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary

/*
 * A bullet mark followed by a line of text; strong lines are brighter and semi-bold.
 */
@Composable
private fun Bullet(text: String, strong: Boolean = false) {
    // Top alignment keeps the mark beside the first line when the text wraps onto several lines,
    // instead of centring it against the whole block.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            "•",
            color = NeonAmber,
            style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat)
        )
        Spacer(Modifier.width(10.dp))
        // The text wraps within the width left after the mark and gap, so continuation lines stay
        // indented under the first line rather than under the mark.
        Text(
            text,
            color = if (strong) TextPrimary else TextSecondary,
            style = TextStyle(
                fontSize = 13.sp,
                fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = Montserrat,
                lineHeight = 19.sp
            )
        )
    }
}
