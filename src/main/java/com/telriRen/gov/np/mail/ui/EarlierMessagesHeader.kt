/*
 * Renders a small label as lazy list item content, above the older messages of a thread. The
 * wording depends on how many older messages were captured, and the text is drawn in the theme's
 * ink3 color.
 */
package com.telriRen.gov.np.mail.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.mail.MailMessage
import com.telriRen.gov.np.ui.theme.PaperColors

class EarlierMessagesHeader(
    private val older: List<MailMessage>,
    private val colors: PaperColors

) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope
    ) {
        // Only a size of exactly 1 picks the singular text, so an empty list still reads "Earlier
        // messages". The top padding is larger than the bottom padding.
        Text(
            text = if (older.size == 1) "Earlier message" else "Earlier messages",
            modifier = Modifier.padding(
                start = 20.dp,
                top = 20.dp,
                bottom = 4.dp
            ),
            color = colors.ink3,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        ) }
}
