/*
 * Draws one line of 13 sp text in the theme's ink3 colour inside a lazy list item. It tells the
 * user that merchant rules are made while reviewing an item, for example by always categorising a
 * merchant as Food.
 */
package com.telriRen.gov.np.smsimport

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

internal class ReviewHint(
    private val colors: PaperColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(
            nl("When you review an item you can say \"Always categorise <merchant> as Food\".",
                "समीक्षा गर्दा \"सधैं यो पसललाई खाना मान्नुहोस्\" भन्न सक्नुहुन्छ।"),
            color = colors.ink3, fontSize = 13.sp,
        )
    }
}
