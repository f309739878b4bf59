package com.telbevio.companion.ui.money

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.telbevio.companion.data.api.MonthlyReportDto
import kotlin.coroutines.cancellation.CancellationException

/** Рендерит месячный отчёт в PNG и делится им. */
suspend fun shareReport(layer: GraphicsLayer, ctx: Context, d: MonthlyReportDto) {
    // Any failure in capture or sharing shows as a long toast instead of propagating; a
    // cancellation still stops the caller.
    try {
        val bmp = layer.toImageBitmap().asAndroidBitmap()
        // Month is zero-padded, so month 3 becomes "03".
        shareBitmap(ctx, bmp, "telbevio-${d.year}-${"%02d".format(d.month)}.png")
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Toast.makeText(ctx, "Не получилось: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
