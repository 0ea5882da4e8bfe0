/*
 * Draws a lazy-list card with the user's upload limits. It shows uploads in the last 24 hours
 * against a cap of 20, a progress bar for that ratio, and a fixed note on storage and story
 * lifetime.
 */
package com.telriRen.gov.np.ui.screens.jhalak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.UploadLimitsItem(last24: Int) {
    // The outer padding spaces the card from its neighbours, clip then background give the rounded
    // tinted shape, and the inner padding insets the content.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Jx.card)
            .padding(14.dp),
    ) {
        Text("Your limits", color = Jx.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // The shown count is capped at 20, so 25 uploads reads as 20 of 20.
        Text("Uploads in the last 24 hours: ${minOf(last24, 20)} of 20",
            color = Jx.ink2, fontSize = 13.5.sp)
        // The fraction is capped at 1, and coerceIn also clamps negative counts to 0; for example,
        // 5 uploads gives 5/20 = 0.25.
        LinearProgressIndicator(
            progress = { (last24.coerceAtMost(20) / 20f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = Jx.green,
            trackColor = Jx.greenTint,
        )
        Text(
            "Storage: 2 GB per person across everything you keep. Each file can be up to 1 GB. Stories are deleted after 24 hours.",
            color = Jx.ink3, fontSize = 12.5.sp,
        )
    }
}
