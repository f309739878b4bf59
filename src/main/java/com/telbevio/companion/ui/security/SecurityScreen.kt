package com.telbevio.companion.ui.security

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.screens.BiometricToggleCard
import com.telbevio.companion.ui.screens.DetailScaffold
import com.telbevio.companion.ui.screens.SecurityCard

/** "БЕЗОПАСНОСТЬ" sub-screen: the biometric login toggle, then password change and device reset by code. */
@Composable
fun SecurityScreen(padding: PaddingValues, onBack: () -> Unit) {
    DetailScaffold("БЕЗОПАСНОСТЬ", padding, onBack) {
        Column {
            BiometricToggleCard()
            Spacer(Modifier.height(26.dp))
            SecurityCard()
        }
    }
}
