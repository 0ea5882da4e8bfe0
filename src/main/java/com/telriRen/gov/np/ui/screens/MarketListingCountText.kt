/*
 * Shows the listing count once browse data exists, otherwise a loading text; it recomposes
 * whenever dataDelegate changes.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.telriRen.gov.np.ui.theme.Tokens

@Composable
internal fun LazyItemScope.MarketListingCountText(dataDelegate: MutableState<MarketApi.Browse?>) {
    val d = dataDelegate.value
    // A total of 1 gives "1 listing", while 0 or 3 give "0 listings" and "3 listings"; a null
    // value gives the loading text.
    Text(d?.let {
        "${it.total} listing${if (it.total == 1) "" else "s"}"
    } ?: "Loading…", color = Tokens.text2, fontSize = 12.sp)
}
