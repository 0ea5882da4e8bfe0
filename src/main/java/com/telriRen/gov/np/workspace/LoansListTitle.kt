/*
 * Picks a heading for the selected loans tab and draws it as small semibold text in the paper
 * theme's ink2 color.
 */
package com.telriRen.gov.np.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telriRen.gov.np.core.nl
import com.telriRen.gov.np.ui.theme.PaperColors

/** The header line above the list for the current tab. */
@Composable
internal fun LazyItemScope.LoansListTitle(paper: PaperColors, tab: MutableState<String>) {
    // "lent" and "borrowed" join a LoanText header and an nl phrase with " · ". "settled" gets its
    // own nl phrase. Any other tab value, not only a forgiven one, falls through to the forgiven
    // and bad debts title.
    val title = when (tab.value) {
        "lent" -> LoanText.lentHeader() + " · " + nl("money you lent", "तपाईंले दिएको पैसा", "आपके दिए पैसे")
        "borrowed" -> LoanText.borrowedHeader() + " · " + nl("money you borrowed", "तपाईंले लिएको पैसा", "आपके लिए पैसे")
        "settled" -> nl("Paid back in full", "पूरा फिर्ता भएका", "पूरा चुकाए गए")
        else -> nl("Forgiven and bad debts", "मिनाहा र डुबेका", "माफ़ और डूबे कर्ज़")
    }
    // The 4dp top padding spaces the header away from whatever sits above it in the list.
    Text(
        text = title,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = paper.ink2,
        modifier = Modifier.padding(top = 4.dp))
}
