package com.telbevio.companion.ui.modeling

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.telbevio.companion.data.api.ModelingEvent
import com.telbevio.companion.ui.chart.ExecutionDialog
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.TextPrimary

// ============================================================================
// Modal de detalle / explicación de un evento del modelado.
// ============================================================================

/**
 * Contenedor uniforme para los modals propios de la pestaña Modelado: título,
 * botón de cierre, colores de la app y contenido con scroll opcional.
 */
@Composable
fun ModelingDialog(
    title: String,
    onDismiss: () -> Unit,
    scrollContent: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the width modifiers below take effect. The dialog is
    // 92% of the available width, capped at 540dp: 400dp gives 368dp, and 700dp gives 540dp.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar", color = TextPrimary) }
        },
        title = {
            Text(
                title,
                color = TextPrimary,
                fontFamily = Montserrat,
                fontSize = 16.sp,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .then(if (scrollContent) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            ) {
                // Content is capped at 480dp tall. With scrollContent = false it gets no scroll of
                // its own, so a lazy list can be nested without the unbounded-height measure
                // error.
                content()
            }
        },
        containerColor = NeonPanel,
        modifier = Modifier
            .widthIn(max = 540.dp)
            .fillMaxWidth(0.92f)
            .border(1.dp, NeonCyan.copy(alpha = 0.4f), RoundedCornerShape(24.dp)),
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    )
}

/**
 * Hoja con el detalle de una SOLA operación del modelado, mostrada con
 * `ExecutionDialog` y el número de secuencia indicado.
 */
@Composable
fun ModelingEventDetails(event: ModelingEvent, pair: String = "", sequence: Int? = null, onDismiss: () -> Unit) {
    // single() throws unless modelExecutionMarkers yields exactly one marker for the one event, so
    // that function must keep a one-to-one mapping here. The copy replaces whatever sequence the
    // marker carried, and a null sequence is passed through as null.
    ExecutionDialog(
        marker = modelExecutionMarkers(listOf(event)).single()
            .copy(sequence = sequence),
        pair = pair,
        onDismiss = onDismiss,
        headerStyle = true,
    )
}
