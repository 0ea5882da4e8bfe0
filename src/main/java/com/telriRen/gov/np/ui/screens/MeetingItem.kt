/*
 * Renders the meeting at index i of a list fixed at construction, passing the flag true, no start
 * action and a click that does nothing.
 */
package com.telriRen.gov.np.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telriRen.gov.np.core.Api

internal class MeetingItem(private val items: List<Api.Meeting>, private val now: Long) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must lie within the list, or indexing throws.
        val m = items[i]; MeetingRow(m, now, true, null, NoOpClick)
    }
}
