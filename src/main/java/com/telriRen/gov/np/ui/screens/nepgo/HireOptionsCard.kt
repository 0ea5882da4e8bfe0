/*
 * Shows the estimated fare for a driver-hire quote inside a column: a large fare figure, an
 * optional breakdown line, and a wrapping row of status pills from HireOptionsPills. The night
 * surcharge comes from the quote for immediate hires, but for scheduled hires it is derived from
 * the chosen time.
 */
package com.telriRen.gov.np.ui.screens.nepgo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.NepGoApi

@Composable
fun ColumnScope.HireOptionsCard(
    fare: Double?, quote: NepGoApi.Quote,
    later: Boolean, at: Long?, hours: Int,
) {
    Eyebrow("Estimated fare", Color.White.copy(alpha = 0.7f))
    // The nullable fare is passed straight to money().
    Text(fare.money(), color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold, fontFamily = Ng.serif)
    // If the quote has no breakdown, the call-out, hourly and night line is left out entirely.
    quote.breakdown?.let { b ->
        // Scheduled hires use a flat 20% night surcharge when the chosen time falls at night.
        val night = if (later) {
            // A scheduled hire with no time picked yet shows no surcharge.
            if (at != null && isNightAt(at)) 20 else 0
        } else {
            // toInt truncates, so a night_pct of 12.7 shows as 12.
            b.night_pct.toInt()
        }
        // Example: hours 3 and night 20 add "x 3 h  ·  night +20%"; when night is 0 the suffix is
        // empty.
        Text(
            "Call-out ${b.callout.money()} + ${b.per_hour.money()} x $hours h" + if (night > 0) "  ·  night +$night%" else "",
            color = Color.White.copy(alpha = 0.8f), fontSize = 12.5.sp, lineHeight = 17.sp,
        )
    }
    Spacer(Modifier.height(10.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { HireOptionsPills(later, at, quote) }
}
