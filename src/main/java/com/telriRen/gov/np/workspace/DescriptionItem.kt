/*
 * Renders a short bilingual description line in the lazy list, in the theme's ink3 colour at 13sp,
 * with 16dp horizontal and 4dp vertical padding.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

@Composable
internal fun LazyItemScope.DescriptionItem(colors: PaperColors) {
    run {
        // nl chooses between the English and Nepali strings, so the choice is made by nl and not
        // by this item.
        val text = nl(
            "Pages with live add-ons for money and tasks. Ask DigiBot to fill them in.",
            "पैसा र कार्यका लाइभ एड-अनसहितका पाना। DigiBot लाई भर्न लगाउनुहोस्।"
        )
        val ink3 = colors.ink3
        val sp = 13.sp
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = ink3,
            fontSize = sp
        )
    }
}
