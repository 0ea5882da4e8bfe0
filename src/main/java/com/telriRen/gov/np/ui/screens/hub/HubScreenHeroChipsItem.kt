/*
 * Draws the chip at index p2 of items, splitting it into label and click action; p2 must be within
 * items.
 */
package com.telriRen.gov.np.ui.screens.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HubScreenHeroChipsItem(
    items: List<Pair<String, () -> Unit>>,
    p2: Int,
) {
    val (label, onClick) = items[p2]
    Chip(label, onClick)
}
