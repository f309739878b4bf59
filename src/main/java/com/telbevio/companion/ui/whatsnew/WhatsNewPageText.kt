/*
 * Shows a page's title and body as two centred Text elements in the Montserrat family, separated
 * by a fixed gap. The class is itself a composable function of ColumnScope, so a caller invokes an
 * instance inside a column's content lambda. The scope argument is accepted but not read.
 */
package com.telbevio.companion.ui.whatsnew

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary

/** The lower text block: a semi-bold title and a body line, both centred. */
internal class WhatsNewPageText(private val page: WhatsNewPage) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            page.title,
            color = textPrimary,
            textAlign = TextAlign.Center,
            style = TextStyle(fontFamily = montserrat, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp),
        )
        // This 10dp spacer is the only space between title and body; the lineHeight values set the
        // spacing inside each.
        Spacer(Modifier.height(10.dp))
        Text(
            page.body,
            color = textSecondary,
            textAlign = TextAlign.Center,
            style = TextStyle(fontFamily = montserrat, fontSize = 13.sp, lineHeight = 19.sp),
        )
    }
}
