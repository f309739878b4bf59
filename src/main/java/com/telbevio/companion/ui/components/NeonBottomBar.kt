/*
 * Builds the bottom navigation row from mainTabs. tabOf turns each Screen into an icon-and-label
 * TabSpec, and the tab whose route equals currentRoute is highlighted. Taps hand the tab's route
 * to onNavigate; the bar itself keeps no navigation state. The unread count comes from UnreadStore
 * and appears as a pink badge on the Messages tab only.
 */
package com.telbevio.companion.ui.components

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.nav.Screen
import com.telbevio.companion.ui.nav.TabSpec
import com.telbevio.companion.ui.nav.mainTabs
import com.telbevio.companion.ui.state.UnreadStore
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPink
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.tour.tourTarget

/**
 * Messages and Profile get their own icon and label. Every other Screen falls through to the Home
 * icon and the «ГЛАВНАЯ» label.
 */
private fun tabOf(screen: Screen): TabSpec = when (screen) {
    Screen.Messages -> TabSpec(screen, Icons.Filled.Email, "СООБЩЕНИЯ")
    Screen.Profile -> TabSpec(screen, Icons.Filled.Person, "ПРОФИЛЬ")
    else -> TabSpec(screen, Icons.Filled.Home, "ГЛАВНАЯ")
}

/** Нижнее меню главных разделов (mainTabs); на «Сообщениях» — бейдж непрочитанных. */
@Composable
fun NeonBottomBar(currentRoute: String?, onNavigate: (String) -> Unit) {
    // collectAsState with no initial value reads a StateFlow, so the bar recomposes whenever the
    // count changes.
    val unread = UnreadStore.count.collectAsState().value
    // background and border come before navigationBarsPadding, so the panel colour and outline
    // extend under the system navigation bar while the tabs sit above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tourTarget("bottom_bar")
            .background(NeonBg.copy(alpha = 0.96f))
            .border(1.dp, CyanOutline)
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Tab order follows mainTabs. A null currentRoute matches no route, which leaves every tab
        // muted.
        mainTabs.map(::tabOf).forEach { tab ->
            val selected = tab.screen.route == currentRoute
            val tint = if (selected) NeonCyan else TextMuted
            // Each tab takes weight 1f, so all tabs share the width equally and each whole column
            // is the tap target.
            Column(
                modifier = Modifier.weight(1f)
                    .then(if (tab.screen == Screen.Profile) Modifier.tourTarget("bottom_profile") else Modifier)
                    .clickable { onNavigate(tab.screen.route) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    Icon(tab.icon, contentDescription = tab.label, tint = tint, modifier = Modifier.size(24.dp))
                    // The badge appears only on Messages and only for a positive count; a count of
                    // zero hides it.
                    if (tab.screen == Screen.Messages && unread > 0) {
                        // offset moves the badge 8dp right and 4dp up from the icon's top-end
                        // corner, so it overhangs the icon.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 8.dp, y = (-4).dp)
                                .background(NeonPink, CircleShape)
                                .padding(horizontal = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Counts above 99 are capped in the text: 7 shows as «7», and 150
                            // shows as «99+».
                            Text(if (unread > 99) "99+" else unread.toString(), color = NeonBg, style = TextStyle(fontSize = 9.sp))
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(tab.label, color = tint, style = TextStyle(fontFamily = Orbitron, fontSize = 9.sp, letterSpacing = 1.5.sp))
            }
        }
    }
}
