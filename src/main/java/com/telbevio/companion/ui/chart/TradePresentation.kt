/*
 * Shows the details of one chart trade marker in a dialog. ExecutionDialog builds an AlertDialog:
 * the title pairs NumberedMarker with tradeTitle, and a scrollable body holds TradeDetailsContent.
 * That content lays out label/value rows through ExecutionValue, formats numbers with tradeNumber
 * and formats the timestamp with tradeLocalTime. The caller passes in all state (model, loading,
 * error).
 */
package com.telbevio.companion.ui.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonBg
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Takes epoch milliseconds and renders them in the given zone, which defaults to the device zone.
 * It uses a Russian full month name, so time 0 in UTC gives "1 января 1970, 00:00:00".
 */
internal fun tradeLocalTime(time:Long, zone:ZoneId=ZoneId.systemDefault()):String{
    val dateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm:ss", Locale("ru")).withZone(zone)
    return dateTimeFormatter.format(Instant.ofEpochMilli(time))
}

// Rounds to 12 decimal places without trailing zeros; missing or non-finite values show a dash.
internal fun tradeNumber(value:Double?):String{
    // BigDecimal.valueOf cannot take NaN or infinity, so those values are filtered out first,
    // along with null.
    val finite = value.takeIf { it != null && !it.isInfinite() && !it.isNaN() } ?: return "—"
    // For example, 0.1+0.2 (0.30000000000000004) rounds to 0.300000000000 and is stripped to
    // "0.3". toPlainString keeps stripped whole numbers such as 1000 from appearing as "1E+3".
    return BigDecimal.valueOf(finite).setScale(12, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}

/**
 * The label takes all leftover width through weight, which pushes the value to the right. When
 * positive is null the value is drawn in the neutral text colour.
 */
@Composable fun ExecutionValue(label:String, value:String, positive:Boolean?=null, modifier:Modifier=Modifier){
    Row(modifier.fillMaxWidth().padding(vertical=3.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(12.dp)){
        Text(label, color=textSecondary, fontFamily=montserrat, fontSize=11.sp, modifier=Modifier.weight(1f))
        Text(value, color=when(positive){true->neonGreen; false->neonRed; null->textPrimary}, style=TextStyle(fontFamily=shareTechMono, fontSize=16.sp))
    }
}

@Composable fun TradeDetailsContent(marker:ChartMarker, pair:String, model:Boolean=false, loading:Boolean=false, error:String?=null){
    // "BTC/USDT" gives "BTC". A pair with no '/' or '@' is kept whole, and a blank result falls
    // back to the word "монет".
    val coin=pair.substringBefore('/').substringBefore('@').ifBlank{"монет"}
    Column(Modifier.fillMaxWidth().testTag("trade-details"), verticalArrangement=Arrangement.spacedBy(10.dp)){
        if(model) Text("Расчётная сделка", color=neonCyan, fontFamily=montserrat, fontSize=11.sp)
        if(marker.type.isPsc) Text("Дополнительный цикл", color=textSecondary, fontFamily=montserrat, fontSize=10.sp)
        if(loading) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color=neonCyan)
        // A PSC_STOP marker has no execution figures, so it shows only a completion note instead
        // of the quantity/price/amount box.
        if(marker.type==MarkerType.PSC_STOP){
            Text("Дополнительный цикл завершён", color=textSecondary, fontFamily=montserrat, fontSize=12.sp)
        } else Column(Modifier.fillMaxWidth().background(neonBg.copy(alpha=.6f),RoundedCornerShape(16.dp)).border(1.dp,neonCyan.copy(alpha=.13f),RoundedCornerShape(16.dp)).padding(14.dp)){
            ExecutionValue(if(marker.type.isBuy)"Куплено" else "Продано", "${tradeNumber(marker.quantity)} $coin", modifier=Modifier.testTag("execution-quantity"))
            ExecutionValue("Цена", "${tradeNumber(marker.price)} USDT", modifier=Modifier.testTag("execution-price"))
            // If the marker has no stored amount, it is computed as quantity × price. When
            // quantity is also null the amount is null and shows as a dash.
            val amount=marker.amount ?: marker.quantity?.times(marker.price)
            ExecutionValue("Сумма", "${tradeNumber(amount)} USDT", modifier=Modifier.testTag("execution-amount"))
        }
        // The profit block appears for every non-buy type except PSC_STOP.
        if(!marker.type.isBuy && marker.type!=MarkerType.PSC_STOP){
            // A missing profit keeps the green accent. Only a strictly negative profit turns it
            // red.
            val profit=marker.profit; val accent=if(profit!=null && profit<0)neonRed else neonGreen
            Box(Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(accent.copy(.12f), neonPanel)),RoundedCornerShape(14.dp)).border(1.dp,accent.copy(.2f),RoundedCornerShape(14.dp)).padding(horizontal=12.dp,vertical=8.dp)){
                // Only strictly positive values get a "+", and negatives keep their own minus
                // sign. Zero is shown green without a sign, and null is shown as a dash in the
                // neutral colour.
                ExecutionValue("Прибыль после комиссий", "${if(profit!=null&&profit>0)"+" else ""}${tradeNumber(profit)} USDT", positive=profit?.let{it>=0}, modifier=Modifier.testTag("execution-profit"))
            }
        }
        // Shown only for improved types with a positive percentage. For example, a buy at 0.25
        // reads "★ Куплено выгоднее на 0.25%".
        marker.improvementPct?.takeIf{marker.type.isImproved&&it>0}?.let{Text("★ ${if(marker.type.isBuy)"Куплено" else "Продано"} выгоднее на ${tradeNumber(it)}%", color=neonAmber,fontFamily=montserrat,fontSize=12.sp,modifier=Modifier.testTag("execution-improvement"))}
        // The error appears as a muted line beneath the details and does not replace them.
        error?.let{Text(it,color=textMuted,fontFamily=montserrat,fontSize=11.sp)}
        Text(tradeLocalTime(marker.time),color=textMuted,fontFamily=shareTechMono,fontSize=11.sp,modifier=Modifier.testTag("execution-time"))
    }
}

/**
 * PSC_STOP is checked first, so it never falls into the buy or sell branches. Buys append "№" plus
 * the sequence when one is present; sells never get a number.
 */
internal fun tradeTitle(marker:ChartMarker):String=when{
    marker.type==MarkerType.PSC_STOP->"Цикл завершён"
    marker.type.isBuy->"Покупка"+marker.sequence?.let{" №$it"}.orEmpty()
    else->"Продажа"
}

@Composable fun ExecutionDialog(
    marker:ChartMarker,
    pair:String,
    onDismiss:()->Unit,
    model:Boolean=false,
    loading:Boolean=false,
    error:String?=null,
){
    // Green for buys and red for everything else, PSC_STOP included.
    val accent=if(marker.type.isBuy)neonGreen else neonRed
    // onDismiss handles both outside dismissal and the Закрыть button. The body is capped at 420dp
    // and scrolls past that height. Platform default width is turned off, so the modifier's 92%
    // width, capped at 440dp, sets the dialog size.
    AlertDialog(onDismissRequest=onDismiss, confirmButton={TextButton(onClick=onDismiss){Text("Закрыть")}},
        title={Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp)){NumberedMarker(marker.type,marker.sequence); Text(tradeTitle(marker),color=textPrimary,fontFamily=montserrat,fontSize=19.sp)}},
        text={Column(Modifier.heightIn(max=420.dp).verticalScroll(rememberScrollState()).testTag("execution-scroll")){TradeDetailsContent(marker,pair,model,loading,error)}},
        shape=RoundedCornerShape(24.dp), containerColor=neonPanel, properties=DialogProperties(usePlatformDefaultWidth=false),
        modifier=Modifier.widthIn(max=440.dp).fillMaxWidth(.92f).border(1.dp,accent.copy(.25f),RoundedCornerShape(24.dp)))
}
