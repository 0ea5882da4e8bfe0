/*
 * Renders the privacy list's closing statement as plain muted text. Both language versions are
 * handed to nl, which supplies the Text content.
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

/**
 * The closing "no trackers" statement.
 */
internal class NoTrackersItem(
    private val colors: ChatColors,
) {
    /**
     * Holds no state of its own. Everything it draws comes from the fixed strings and
     * colors.muted.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // The 32dp bottom padding, larger than the 20dp side padding, leaves space after the
        // closing paragraph. The 13sp size with an 18sp line height fits this smaller multi-line
        // paragraph.
        Text(
                text = nl(
                    "No third-party trackers or ad IDs, no GPS or IP " +
                        "address, no contacts, and never your messages, " +
                        "calls, mail, notes or documents. Topics describe " +
                        "posts, not you, and you can see and delete " +
                        "everything here.",
                    "तेस्रो पक्ष ट्र्याकर वा विज्ञापन ID, GPS वा IP ठेगाना, " +
                        "सम्पर्क सूची, र तपाईंका सन्देश, कल, मेल, नोट वा " +
                        "कागजात कहिल्यै लिइँदैन। विषयले पोस्टलाई जनाउँछ, " +
                        "तपाईंलाई होइन, र यहाँ सबै हेर्न र मेटाउन सकिन्छ।"),
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
                color = colors.muted,
                fontSize = 13.sp, lineHeight = 18.sp)
        }
}
