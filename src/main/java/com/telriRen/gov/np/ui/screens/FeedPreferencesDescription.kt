/*
 * Shows a fixed, muted paragraph in English and Nepali. It explains which of the user's actions
 * rank the For you feed and states that Following is always newest first.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.chat.ChatColors

internal class FeedPreferencesDescription(
    private val colors: ChatColors,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Padding is set on the start, top and end sides only (20, 14 and 20 dp), leaving no
        // bottom gap before the next list item. The text uses 13 sp with an 18 sp line height.
        Text(
            nl(
                "For you is ranked from what you do on DigiNepal: who you follow, what you like, " +
                    "comment on, save, share, open and how long you watch or read. " +
                    "Following is always newest first.",
                "तपाईंको फिड तपाईंले DigiNepal मा गर्ने कामबाट मिलाइन्छ: कसलाई फलो गर्नुहुन्छ, " +
                    "के लाइक, कमेन्ट, सेभ, सेयर वा खोल्नुहुन्छ र कति बेर हेर्नुहुन्छ। फलोइङ सधैं नयाँ पहिले देखाउँछ।",
            ),
            color = colors.muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp),
        )
    }
}
