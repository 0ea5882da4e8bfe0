/*
 * Draws the introductory block of a lazy list item: a round green-tinted badge holding an SMS
 * icon, a bold headline and a smaller explanatory paragraph. Each text is passed to nl as an
 * English string followed by a Nepali one. Spacers of 12, 8 and 16 dp follow the badge, the
 * headline and the paragraph.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun LazyItemScope.ExplainerItemContent(
    colors: PaperColors,
) {
    // The 28 dp icon sits centred in a 56 dp circle, which leaves 14 dp of tint on each side.
    Box(
        Modifier.size(56.dp).clip(CircleShape).background(colors.greenTint),
        Alignment.Center
    ) {
        // A null content description marks the icon as decorative for accessibility services.
        Icon(
            Icons.Outlined.Sms,
            null,
            Modifier.size(28.dp),
            colors.green
        )
    }
    Spacer(Modifier.height(12.dp))
    Text(
        nl(
            "Turn bank and wallet SMS into a spending diary",
            "बैंक र वालेट SMS लाई खर्चको डायरी बनाउनुहोस्"
        ),
        color = colors.ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(8.dp))
    // The paragraph uses ink2 at 14 sp, set against the 20 sp bold headline drawn in ink.
    Text(
        nl(
            "DigiNepal reads alerts from your bank or wallet on this phone and asks you before anything is added to Workspace finance.",
            "DigiNepal ले यही फोनमा बैंक/वालेटका सूचना पढ्छ र Workspace वित्तमा केही थप्नुअघि तपाईंलाई सोध्छ।"
        ),
        color = colors.ink2,
        fontSize = 14.sp
    )
    Spacer(Modifier.height(16.dp))
}
